/*
 * Declares what a card token offers: a password login, signing of bytes or a file's content
 * (optionally with a digest code), reading its certificates and CA certificate, decrypting bytes
 * or a file into a stream, reading records by id, and reporting card type, serial number and HCA
 * version before close. HCATokenManager compares getCardType() and getHCAVersion() with these
 * constants to choose which implementation to build.
 */
package com.norvolix.pki.token;

import com.norvolix.pki.cert.AresCertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface HCAToken {
    int KEY_1 = 1;
    int KEY_2 = 2;
    int CERTIFICATE_1 = 1;
    int CERTIFICATE_2 = 2;

    /**
     * Digest codes for the algorithm argument of sign; each RMD name is an alias with the same
     * value as its RIPEMD name.
     */
    int DIGEST_ALG_SHA1       = 0;
    int DIGEST_ALG_MD2        = 1;
    int DIGEST_ALG_MD4        = 2;
    int DIGEST_ALG_MD5        = 3;
    int DIGEST_ALG_RIPEMD128  = 4;
    int DIGEST_ALG_RMD128     = 4;
    int DIGEST_ALG_RIPEMD160  = 5;
    int DIGEST_ALG_RMD160     = 5;
    int DIGEST_ALG_TIGER      = 6;
    int DIGEST_ALG_SHA256     = 7;
    int DIGEST_ALG_SHA384     = 8;
    int DIGEST_ALG_SHA512     = 9;
    int DIGEST_ALG_SHA224     = 10;

    /**
     * Codes for the algorithm argument of the decrypt overloads.
     */
    int DECRYPT_ALG_RSA_PKCS1 = 2;
    int DECRYPT_ALG_RSA_RAW = 1;

    int CARD_TYPE_PERSON = 1;
    int CARD_TYPE_ORGANIZATION = 0;

    void login(byte[] password) throws HCATokenException;

    byte[] sign(byte[] content) throws HCATokenException;

    byte[] sign(int algorithm, byte[] content) throws HCATokenException;

    byte[] sign(File f) throws HCATokenException, IOException;

    byte[] sign(int algorithm, File f) throws HCATokenException, IOException;

    AresCertificate[] getCertificates() throws HCATokenException;

    AresCertificate getCertificate(int idx) throws HCATokenException;

    AresCertificate getCACertificate() throws HCATokenException;

    byte[] decrypt(byte[] content) throws HCATokenException;

    InputStream decrypt(File file) throws IOException, HCATokenException;

    byte[] decrypt(int algorithm, byte[] content) throws HCATokenException;

    InputStream decrypt(int algorithm, File file) throws IOException, HCATokenException;

    byte[] getRecord(int recordId) throws HCATokenException;

    void close() throws HCATokenException;

    int getCardType() throws HCATokenException;

    String getSerialNumber() throws HCATokenException;

    int getHCAVersion();
}
