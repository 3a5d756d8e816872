/*
 * Wraps a token slot with lookups for its signing and decryption certificates, and uses those
 * certificates for RSA signing and decryption. The constructor reads the token's certificate list
 * once into tokenCerts. getGCACertificateForSign and getGCACertificateForDecrypt scan that list by
 * key-usage flag and cache the first match. Every sign or decrypt overload first calls the
 * matching lookup and throws AresTokenException when it returns null. Signing always uses
 * SIGN_ALG_SHA1_RSA_PKCS and decryption DECRYPT_ALG_PKCS_RSA, and the inherited RSASign and
 * RSADecrypt do the actual work.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.token.AresTokenException;
import com.norvolix.pki.token.GCAToken;
import com.norvolix.pki.token.TokenCertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GCATokenImpl extends AresTokenImpl implements GCAToken
{
    /**
     * Certificates listed on the token at construction. Both lookups search only this array, so
     * certificates added to the token later are not seen, and a null array makes both lookups
     * return null.
     */
    protected TokenCertificate[] tokenCerts = null;
    /**
     * The certification for signature.
     */
    private TokenCertificate signCert = null;
    /**
     * The certification for decryption.
     */
    private TokenCertificate decryptCert = null;
    /**
     * Set once a lookup scan completes, even when no certificate matched, so a null result is then
     * returned without scanning again.
     */
    private boolean hasGetSignCert = false;
    private boolean hasGetDecryptCert = false;

    public GCATokenImpl(long slotID) throws
        AresTokenException
    {
        // The superclass must set up the slot before its certificates can be listed.
        super(slotID);
        tokenCerts = getCertificates(null, null);
    }

    /**
     * Overloads taking a pin pass it on to RSASign with the found certificate, and the pinless
     * overloads below call RSASign without one. All six resolve the certificate through
     * getGCACertificateForSign first, so the first call may export every certificate on the token.
     */
    public byte[] signByGCACertificate(byte[] pin, byte[] data) throws AresTokenException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if(c==null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(pin, c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             data);
    }

    public byte[] signByGCACertificate(byte[] pin, File dataFile) throws AresTokenException,
        IOException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if (c == null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(pin, c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             dataFile);
    }

    public byte[] signByGCACertificate(byte[] pin, InputStream datain) throws AresTokenException,
        IOException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if (c == null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(pin, c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             datain);
    }

    public byte[] signByGCACertificate(byte[] data) throws AresTokenException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if (c == null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             data);
    }

    public byte[] signByGCACertificate(File dataFile) throws AresTokenException,
        IOException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if (c == null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             dataFile);
    }

    public byte[] signByGCACertificate(InputStream datain) throws AresTokenException,
        IOException
    {
        TokenCertificate c = this.getGCACertificateForSign();
        if (c == null)
        {
            throw new AresTokenException("No certificate that is in token for sign found.");
        }
        return super.RSASign(c,
                             SIGN_ALG_SHA1_RSA_PKCS,
                             datain);
    }

    /**
     * Finds the decryption certificate by key usage and hands the pin, certificate and data to
     * RSADecrypt. Fails with AresTokenException when no certificate carries the decryption flag.
     */
    public byte[] decryptByGCACertificate(byte[] pin,
                                          byte[] data) throws AresTokenException
    {
        TokenCertificate c = this.getGCACertificateForDecrypt();
        if (c == null)
        {
            throw new AresTokenException(
                "No certificate that is in token for decrypt found.");
        }
        return RSADecrypt(pin, c,
                          DECRYPT_ALG_PKCS_RSA,
                          data);
    }

    /**
     * Same as the pin overload, but calls RSADecrypt without a pin.
     */
    public byte[] decryptByGCACertificate(byte[] data) throws
        AresTokenException
    {
        TokenCertificate c = this.getGCACertificateForDecrypt();
        if (c == null)
        {
            throw new AresTokenException(
                "No certificate that is in token for decrypt found.");
        }
        return RSADecrypt(c,
                          DECRYPT_ALG_PKCS_RSA,
                          data);
    }

    /**
     * Get the certification using for signing in the card. It depends on the
     * key usage of the certification.
     * @return
     */
    public TokenCertificate getGCACertificateForSign() throws
        AresTokenException
    {
        if (tokenCerts == null)
            return null;

        AresCertificate cert = null;
        // Returns the result of an earlier completed scan, which may be null.
        if (hasGetSignCert)
            return signCert;
        try
        {
            // Exports each certificate in token order and takes the first whose key-usage flag at
            // index 0 is set. For example, with three certificates where only the second has that
            // flag, the loop exports the first two and stops.
            for (int i = 0; i < tokenCerts.length; i++)
            {
                cert = exportCertificate(tokenCerts[i].getHandler());
                if (cert.getKeyUsage()[0])
                {
                    signCert = tokenCerts[i];
                    break;
                }
            }
        }
        catch (AresPKIException ex)
        {
            // The cache flag is not set on this path, so a later call scans again.
            throw new AresTokenException("Token error. Cause:" + ex.getMessage());
        }
        hasGetSignCert = true;
        return signCert;
    }

    /**
     * Get the certification using for decryption in the card. It depends on the
     * key usage of the certification.
     * @return
     */
    public TokenCertificate getGCACertificateForDecrypt() throws
        AresTokenException
    {
        if (tokenCerts == null)
            return null;

        AresCertificate cert = null;
        if (hasGetDecryptCert)
            return decryptCert;
        try
        {
            // Same scan as the sign lookup, but tests key-usage index 3. The first matching
            // certificate wins and later matches are ignored.
            for (int i = 0; i < tokenCerts.length; i++)
            {
                cert = exportCertificate(tokenCerts[i].getHandler());
                if (cert.getKeyUsage()[3])
                {
                    decryptCert = tokenCerts[i];
                    break;
                }
            }
        }
        catch (AresPKIException ex)
        {
            throw new AresTokenException("Token error. Cause:" + ex.getMessage());
        }
        // Marks the scan done even when nothing matched, so later calls return the cached null.
        hasGetDecryptCert = true;
        return decryptCert;
    }

    /**
     * Default: return null.
     * @return TokenCertificate
     */
    public TokenCertificate getCACertificate() throws AresTokenException
    {
        return null;
    }

    /**
     * Default: return null.
     * @return TokenCertificate
     */
    public TokenCertificate getRootCACertificate() throws AresTokenException
    {
        return null;
    }

    public String getCardID() throws AresTokenException
    {
        // The card ID is the serial number reported in the token info.
        return this.getTokenInfo().getSerialNumber();
    }
    // <editor-fold defaultstate="collapsed" desc="JNI Native Method">
    private native byte[] _getCardID() throws AresTokenException;
    // </editor-fold>
}
