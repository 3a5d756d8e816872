/*
 * Contract for a certificate object: field getters, validity checks, verification against an
 * issuer certificate, signature checks over data in memory or in a file, and extension queries.
 * Nearly every method declares CertificateException, and verification methods also declare
 * SignatureException. The SIGN_ALG_ codes are the values accepted as signAlg by verifySignature;
 * the M_ mode constants are small consecutive integers that no method of this interface takes as a
 * parameter.
 */
package com.norvolix.pki.cert;

import java.io.File;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public interface AresCertificate {

    //we define sign algorithm name here
    final static int SIGN_ALG_SHA1_RSA_PKCS = 0x000000cb;
    final static int SIGN_ALG_MD2_RSA_PKCS = 0x000000cc;
    final static int SIGN_ALG_MD5_RSA_PKCS = 0x000000cd;
    final static int SIGN_ALG_RIPEMD128_RSA_PKCS = 0x000000ce;
    final static int SIGN_ALG_RIPEMD160_RSA_PKCS = 0x000000cf;
    final static int SIGN_ALG_SHA256_RSA_PKCS = 0x000000d0;
    final static int SIGN_ALG_SHA384_RSA_PKCS = 0x000000d1;
    final static int SIGN_ALG_SHA512_RSA_PKCS = 0x000000d2;
    final static int SIGN_ALG_SHA224_RSA_PKCS = 0x000000d3;

    final static int SIGN_ALG_DSA_SHA1 = 0x0000012d;
    final static int SIGN_ALG_DSA_RIPEMD160 = 0x0000012e;

    final static int SIGN_ALG_ECDSA_SHA1 = 0x00000191;
    final static int SIGN_ALG_ECDSA_RIPEMD160 = 0x00000192;

    // mechanism modes

    final static int M_RSA_PKCS = 0;
    final static int M_RSA_X_509 = 1;
    
    final static int M_RSA_9796 = 2;
    
    final static int M_SHA1_RSA_PKCS = 3;
    final static int M_MD2_RSA_PKCS = 4;
    final static int M_MD5_RSA_PKCS = 5;


    /**
     * CertificateNotValidException is a subclass of CertificateException, so a caller who wants to
     * tell an invalid period apart from other failures must catch it first.
     */
    public void checkValidity() throws CertificateNotValidException, CertificateException;

    /**
     * The same check as the no-argument form, made against the given date.
     */
    public void checkValidity(Date date) throws CertificateNotValidException, CertificateException;

    public String getCertificateID() throws CertificateException;
    /**
     * This is the only getter that declares no checked exception.
     */
    public String getCommonName();
    public byte[] getEncoded() throws CertificateException;
    public String getIssuerDN() throws CertificateException;
    public byte[] getIssuerDER() throws CertificateException;
    public byte[] getIssuerUniqueID() throws CertificateException;
    public Date getNotAfter() throws CertificateException;
    public Date getNotBefore() throws CertificateException;
    public PublicKey getPublicKey() throws CertificateException;
    public BigInteger getSerialNumber()throws CertificateException;
    public byte[] getSignature() throws CertificateException;
    public String getSubjectDN() throws CertificateException;
    public byte[] getSubjectDER() throws CertificateException;
    public byte[] getSubjectUniqueID() throws CertificateException;

    public boolean[] getKeyUsage() throws CertificateException;

    // verify this certificate against an issuer
    public void verify(AresCertificate caCert) throws SignatureException , CertificateException;
    /**
     * Same check as the overload above, with caCert given as a byte array.
     */
    public void verify(byte[] caCert) throws SignatureException , CertificateException;
    
    /**
     * These are raw collections, so the interface fixes no element type and callers must cast.
     */
    public Collection getSubjectAlternativeNames() throws CertificateException;
    public Collection getIssuerAlternativeNames() throws CertificateException;
    
    /*
     *  signAlg: one of the SIGN_ALG_ constants defined here
     */
    public boolean verifySignature(int signAlg, byte[] signature, byte[] data) throws SignatureException , CertificateException;
    /**
     * Same as above, but the data is read from a file instead of being passed in memory.
     */
    public boolean verifySignature(int signAlg, byte[] signature, File dataFile) throws SignatureException , CertificateException;
    
    /**
     * Raw sets; the elements are presumably OID strings that can be passed to getExtensionValue,
     * but the interface does not fix their type.
     */
    public Set getCriticalExtensionOIDs()
    throws CertificateException;
    
    public Set getNonCriticalExtensionOIDs()
    throws CertificateException;

    
    public byte[] getExtensionValue(String oid) throws CertificateException;
    
    public int getBasicConstraints() throws CertificateException;
}
