package com.norvolix.pki.cert;

/**
 * A GCA 5.0 certificate: the government PKI fields read from its extensions.
 */
public interface GCA50Certificate extends AresCertificate {
    public String getRank() throws CertificateException;
    public int getCertificateType() throws CertificateException;
    public String getUniformOrganizationID() throws CertificateException;
    public String getTailOfCitizenID() throws CertificateException;
    public String getEntityOID() throws CertificateException;
}
