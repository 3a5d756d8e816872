package com.norvolix.pki.cert;

/**
 * A GCA 4.0 certificate: its fields are read by the native library.
 */
public interface GCA40Certificate extends AresCertificate {
    public int getGCARank();
    public byte[][] getIssuerAndSerialNumber() throws CertificateException;
}
