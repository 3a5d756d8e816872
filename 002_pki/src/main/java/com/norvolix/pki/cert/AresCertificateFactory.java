/*
 * Hands out one shared factory, made on first use, whose generateCertificate wraps each DER array
 * in a new AresCertificateImpl.
 */
package com.norvolix.pki.cert;

import com.norvolix.pki.cert.impl.AresCertificateImpl;

/**
 * Creates AresCertificate objects from their DER encoding.
 */
public class AresCertificateFactory {
    private static AresCertificateFactory self = null;

    private AresCertificateFactory() {
    }

    /**
     * synchronized, so two first calls at the same time still create a single instance.
     */
    public static synchronized AresCertificateFactory getInstance() {
        if (self == null) {
            self = new AresCertificateFactory();
        }
        return self;
    }

    public AresCertificate generateCertificate(byte[] cert) throws CertificateException {
        return new AresCertificateImpl(cert);
    }
}
