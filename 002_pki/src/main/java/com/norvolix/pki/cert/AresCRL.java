/*
 * Abstract view of a revocation list. Subclasses supply the encoded form, the issuer, the update
 * times, the signature data and the revoked entries. Entries can be looked up by serial number or
 * by position, with getRevokedCertificateSize giving the bound for the index. Only toString is
 * implemented here, and it is built from the abstract getters.
 */
package com.norvolix.pki.cert;

import com.norvolix.pki.AresPKIException;

import java.math.BigInteger;
import java.util.Date;
import java.util.Set;

public abstract class AresCRL {
    public abstract byte[] getEncoded()  throws CRLException;
    public abstract byte[] getIssuerDer() throws CRLException;
    public abstract String getIssuerDN() throws CRLException;
    public abstract Date getThisUpdate() throws CRLException;
    public abstract Date getNextUpdate() throws CRLException;
    public abstract byte[] getSignature() throws CRLException;
    public abstract String getSigAlgName() throws CRLException;
    public abstract String getSigAlgOID() throws CRLException;
    public abstract byte[] getSigAlgParams() throws CRLException;
    public abstract Set getRevokedCertificates() throws CRLException;
    public abstract AresCRLEntry getRevokedCertificate(BigInteger serialNumber) throws CRLException;
    public abstract int getVersion() throws CRLException;
    public abstract void verify(AresCertificate issuer) throws CRLException, SignatureException, AresPKIException;

    /**
     * Unlike the serial-number lookup, this overload reports failure as AresPKIException rather
     * than CRLException.
     */
    public abstract AresCRLEntry getRevokedCertificate(int index) throws AresPKIException;
    public abstract int getRevokedCertificateSize() throws AresPKIException;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        try {
        sb.append("AresCRL[")
          .append("issuerDer=").append(this.getIssuerDer())
          .append(",issuerDN=").append(this.getIssuerDN())
          .append(",thisUpdate=").append(this.getThisUpdate())
          .append(",nextUpdate=").append(this.getNextUpdate())
          .append(",version=").append(this.getVersion());
            } catch(Exception e) {
                // Any getter failure is printed, and the text built up to that point is still
                // returned; for example, if getNextUpdate throws, the result ends after the
                // thisUpdate value.
                e.printStackTrace();
                System.out.flush();
            }
        return sb.toString();
    }
}
