/*
 * Drives a PC/SC health card through native methods, all of which take the handle returned by
 * _open in the constructor. Signing hashes data in Java with MessageDigest and sends only the
 * digest to the card. Decryption checks the key index and algorithm codes, then passes the data to
 * _decryptByKey. Certificates come back as bytes and are parsed by a shared
 * AresCertificateFactory. close releases the handle and resets it to Long.MIN_VALUE, which
 * finalize uses to tell whether the card is still open.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import com.norvolix.pki.token.HCA2Token;
import com.norvolix.pki.token.HCATokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HCA2PCSCTokenImpl implements HCA2Token
{
    private static final int HCA_VERSION = 2;
    private long slotId;
    /**
     * Native card handle; Long.MIN_VALUE means no handle is open.
     */
    private long handler = Long.MIN_VALUE;
    /**
     * Card index of the GRCA certificate.
     */
    private static final int GRCA_IDX = 0x3;
    /**
     * One factory shared by all instances, used only to parse exported certificate bytes.
     */
    private static AresCertificateFactory certFactory = AresCertificateFactory.
        getInstance();

    public HCA2PCSCTokenImpl() throws HCATokenException
    {
        // The handle is opened in the constructor, so every other method assumes it is valid. If
        // the open fails, HCATokenException is thrown and no object is created.
        handler = _open();
    }

    public void login(byte[] pin) throws HCATokenException
    {
        try
        {
            _login(this.handler, pin);
        }
        catch (HCATokenException ex)
        {
            // Error code 256 means the card is already logged in.
            if (ex.getErrorCode() != 256L)
            {
                throw ex;
            }
        }
    }

    /**
     * Defaults to SHA-1 and key 1.
     */
    public byte[] sign(byte[] data) throws HCATokenException
    {
        return sign(DIGEST_ALG_SHA1, data);
    }

    public byte[] sign(int digestAlg, byte[] data) throws HCATokenException
    {
        return sign(1, digestAlg, data);
    }

    /**
     * Hashes the whole array in memory and signs the digest with the given key. An unknown digest
     * code maps to an empty name, so getInstance fails and HCATokenException is thrown.
     */
    public byte[] sign(int keyId, int digestAlg, byte[] data) throws
        HCATokenException
    {

        try
        {
            MessageDigest md = MessageDigest.getInstance(
                getDigestAlgString(digestAlg));
            return this._sign(this.handler, keyId, digestAlg, md.digest(data));
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new HCATokenException("No such digest algoritm : " +
                getDigestAlgString(digestAlg));
        }
    }

    public byte[] sign(File dataFile) throws HCATokenException, IOException
    {
        // Passes digest code 0 to the two-argument overload, which resolves it through
        // getDigestAlgString.
        return sign(0, dataFile);
    }

    /**
     * Streams the file through the digest in 2048-byte chunks so the file is never held whole in
     * memory, then signs with key 1. The stream is closed in finally even when hashing or signing
     * fails.
     */
    public byte[] sign(int digestAlg, File dataFile) throws HCATokenException,
        IOException
    {
        FileInputStream fis = null;

        try
        {
            MessageDigest md = MessageDigest.getInstance(
                getDigestAlgString(digestAlg));
            byte[] buf = new byte[2048];
            int len = 0;

            fis = new FileInputStream(dataFile);
            while ( (len = fis.read(buf)) != -1)
            {
                md.update(buf, 0, len);
            }
            return _sign(this.handler, 1, digestAlg, md.digest());
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new HCATokenException("No such digest algoritm : " +
                getDigestAlgString(digestAlg));
        }
        finally
        {
            if (fis != null)
                fis.close();
        }

    }

    public AresCertificate[] getCertificates() throws HCATokenException
    {
        throw new UnsupportedOperationException(
            "Method getCertificates() not yet implemented.");
    }


    /**
     * Only indexes 1, 2 and GRCA_IDX are exported; any other index, including 0, returns null
     * instead of throwing. Native and parsing failures are rethrown as HCATokenException with the
     * cause text prefixed.
     */
    public AresCertificate getCertificate(int idx) throws HCATokenException
    {
        try
        {
            if (idx == 1 ||
                idx == 2 ||
                idx == GRCA_IDX)
                return certFactory.generateCertificate(_getCertificate(handler,
                    idx));
            return null;
        }
        catch (HCATokenException ex)
        {
            throw new HCATokenException(
                "Export certificate error. Cause:" +
                ex.getMessage());
        }
        catch (AresPKIException ex)
        {
            throw new HCATokenException(
                "Parsing certificate error. Cause:" +
                ex.getMessage());
        }
    }

    public AresCertificate getCACertificate() throws HCATokenException
    {
        try
        {
            // The CA certificate sits at index 0, which getCertificate refuses. Any exception
            // here, including a parse error, becomes HCATokenException.
            return certFactory.generateCertificate(_getCertificate(handler,
                0));
        }
        catch (Exception ex)
        {
            throw new HCATokenException(
                "Export CA certificate error. Cause:" +
                ex.getMessage());
        }
    }

    public AresCertificate getGRCACertificate() throws HCATokenException
    {
        try
        {
            return certFactory.generateCertificate(_getCertificate(handler,
                GRCA_IDX));
        }
        catch (Exception ex)
        {
            throw new HCATokenException(
                "Export GRCA certificate error. Cause:" +
                ex.getMessage());
        }
    }

    public byte[] decrypt(byte[] data) throws HCATokenException
    {
        // Default decryption uses key 2 with algorithm 1.
        return decrypt(2, 1, data);
    }

    public byte[] decrypt(int keyIndex, byte[] data) throws HCATokenException
    {
        // Each key has a fixed algorithm: key 1 uses algorithm 2 and key 2 uses algorithm 1. Any
        // other index throws.
        if (keyIndex == 1)
        {
            return decrypt(1, 2, data);
        }
        else if (keyIndex == 2)
        {
            return decrypt(2, 1, data);
        }
        else
        {
            throw new HCATokenException("Illegal decryption key selected.");
        }
    }

    public InputStream decrypt(int keyIndex, File file) throws
        HCATokenException, IOException
    {
        if (keyIndex == 1)
        {
            return decrypt(1, 2, file);
        }
        else if (keyIndex == 2)
        {
            return decrypt(2, 1, file);
        }
        else
        {
            throw new HCATokenException("Illegal decryption key selected.");
        }
    }

    public byte[] decrypt(int keyIndex, int algorithm, byte[] data) throws
        HCATokenException
    {
        // Only keys 1 and 2 and algorithms 1 and 2 reach the card; other values throw before any
        // native call.
        if (keyIndex != 1 && keyIndex != 2)
        {
            throw new HCATokenException("Illegal private key selected.");
        }
        if (algorithm != 2 && algorithm != 1)
        {
            throw new HCATokenException("Illegal algorithm.");
        }
        return this._decryptByKey(handler, keyIndex, algorithm, data);
    }

    public InputStream decrypt(File file) throws IOException, HCATokenException
    {
        return decrypt(2, 1, file);
    }

    public InputStream decrypt(int keyIndex, int algorithm,
                               File file) throws IOException, HCATokenException
    {
        byte[] data = null;
        FileInputStream fis = null;
        try
        {
            // The whole file is read into memory in 4096-byte chunks because _decryptByKey takes a
            // single array. The decrypted bytes are returned wrapped in a ByteArrayInputStream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            int len = 0;
            byte[] buf = new byte[4096];
            while ( (len = fis.read(buf)) != -1)
            {
                baos.write(buf, 0, len);
            }
            if (keyIndex == 1)
            {
                data = _decryptByKey(this.handler,
                                     1, algorithm, baos.toByteArray());
            }
            else if (keyIndex == 2)
            {
                data = _decryptByKey(this.handler,
                                     2, algorithm, baos.toByteArray());
            }
            else
            {
                throw new HCATokenException("Illegal private key selected.");
            }
            return new ByteArrayInputStream(data);
        }
        catch (IOException ex)
        {
            throw new IOException(ex.getMessage());
        }
        finally
        {
            if (fis != null)
                fis.close();
        }
    }

    protected void finalize() throws Throwable
    {
        // Skips closing when close() has already reset the handle, so the card is not closed
        // twice.
        if (this.handler != Long.MIN_VALUE)
        {
            close();
        }
        super.finalize();
    }

    /**
     * Disconnect the card.
     */
    public void close() throws HCATokenException
    {
        _close(handler);
        // The handle is reset only after _close returns. If _close throws, the handle keeps its
        // value and finalize will try again.
        this.handler = Long.MIN_VALUE;
    }

    public String getCardInfo() throws HCATokenException
    {
        // Card info bytes are decoded with the platform default charset.
        return new String(_getInfo(handler));
    }

    public int getCardType() throws HCATokenException
    {
        return _getCardType(handler);
    }

    public byte[] getRecord(int type) throws HCATokenException
    {
        return _getRecord(handler, type);
    }

    /**
     * Maps digest codes to MessageDigest names. Unlisted codes give an empty name, which
     * MessageDigest.getInstance turns into NoSuchAlgorithmException.
     */
    private static String getDigestAlgString(int digalg)
    {
        switch (digalg)
        {
            case DIGEST_ALG_SHA1:
                return "SHA1";
            case DIGEST_ALG_MD2:
                return "MD2";
            case DIGEST_ALG_MD4:
                return "MD4";
            case DIGEST_ALG_MD5:
                return "MD5";
            case DIGEST_ALG_SHA256:
                return "SHA256";
            case DIGEST_ALG_SHA224:
                return "SHA224";
            default:
                return "";
        }
    }

    public int getHCAVersion()
    {
        return HCA_VERSION;
    }

    public String getSerialNumber() throws HCATokenException
    {
        // Serial number bytes are decoded with the platform default charset.
        return new String(this._getSN(handler));
    }

    /**
     * Native bridge to the card; every method other than _open takes the handle it returned.
     */
    native private long _open() throws HCATokenException;

    native private void _close(long handle) throws HCATokenException;

    native private void _login(long handle, byte[] pin) throws
        HCATokenException;

    native private byte[] _sign(long handle, int keyId, int digestAlg,
                                 byte[] digest) throws HCATokenException;

    native private byte[] _decryptByKey(long handle, int keyIndex,
                                        int algorithm, byte[] data) throws
        HCATokenException;

    native private byte[] _getCertificate(long handle, int idx) throws
        HCATokenException;

    native private byte[] _getInfo(long handle) throws HCATokenException;

    native private byte[] _getRecord(long handle, int type) throws
        HCATokenException;

    native private int _getCardType(long handle) throws HCATokenException;

    native private byte[] _getSN(long handle) throws HCATokenException;
}
