package com.norvolix.pki.pkcs7;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Wraps one PKCS #7 SignedData. It either starts from existing DER data or collects content and
 * signers until encode() builds the structure. verify() fills the three certificate sets.
 */
public final class SignedData2
{
  /**
   * Logs the gcVerifyCount chosen at class load.
   */
  private static final Logger logger = Logger.getLogger(SignedData2.class.getName());

  private byte[] encoded; // Store encoded PKCS #7 DER data.

  private byte[] content;
  private File contentFile;

  /**
   * SignatureInfo does not override equals, so duplicates are kept. HashSet iteration order is not
   * insertion order, so which signer encode() uses first is not fixed.
   */
  private Set signer = new HashSet();

  /**
   * These sets hold raw byte[] certificates, which compare by identity, so equal bytes from two
   * results are stored twice.
   */
  private Set verifiedCerts = new HashSet();
  private Set notVerifiedCerts = new HashSet();
  private Set certs = new HashSet();

  private boolean runVerify = false;
  /**
   * Shared by all instances; counts verify() calls for the periodic GC.
   */
  private static int verifyCount = 0;
  private static int gcVerifyCount = 0;

  private boolean checkKeyUsageEnabled;

  /**
   * Loads the native library before any native method can run.
   */
  static
  {
    AresPKI.loadLibrary();
    // The default "16" runs GC on calls 0, 16, 32 and so on. A value that fails to parse leaves 0,
    // which turns the GC step off.
    String prop = System.getProperty("com.norvolix.pki.sd2Verify.gc", "16");
    try
    {
      gcVerifyCount = Integer.parseInt(prop);
    }
    catch (Exception ex)
    {
    }
    logger.fine("gcVerifyCount:" + gcVerifyCount);
  }

  public SignedData2()
  {
  }

  /**
   * Create SignedData object with PKCS #7 DER data.
   *
   * @param p7Data byte[]
   */
  public SignedData2(byte[] p7Data)
  {
    // The array is kept as given, so later changes by the caller show through.
    encoded = p7Data;
  }

  /**
   * Create SignedData object with PKCS #7 DER data.
   *
   * @param p7File File
   */
  public SignedData2(File p7File) throws IOException
  {
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(p7File);
      // The file length is only a size hint; the buffer grows past it if needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream((int) p7File.
        length());
      byte[] buf = new byte[2048];
      int len = -1;
      while ( (len = fis.read(buf)) != -1)
      {
        baos.write(buf, 0, len);
      }
      encoded = baos.toByteArray();
    }
    finally
    {
      // Closes the stream even when reading throws.
      if (fis != null)
      {
        fis.close();
      }
    }
  }

  /**
   * Create SignedData object with PKCS #7 DER data.
   *
   * @param p7Data byte[]
   */
  public SignedData2(byte[] p7Data, File contentFile)
  {
    encoded = p7Data;
    this.contentFile = contentFile;
  }

  /**
   * Create SignedData object with PKCS #7 DER data.
   *
   * @param p7File File
   */
  public SignedData2(File p7File, File contentFile) throws IOException
  {
    FileInputStream fis = null;

    try
    {
      fis = new FileInputStream(p7File);
      ByteArrayOutputStream baos = new ByteArrayOutputStream( (int) p7File.
        length());
      byte[] buf = new byte[2048];
      int len = -1;
      while ( (len = fis.read(buf)) != -1)
      {
        baos.write(buf, 0, len);
      }
      encoded = baos.toByteArray();

      // Set only after the whole file has been read.
      this.contentFile = contentFile;
    }
    finally
    {
      if (fis != null)
      {
        fis.close();
      }
    }
  }

  /**
   * Add signer certificate and digital signature to PKCS #7 SignedData object.
   *
   * @param signature byte[] Digital signature data
   * @param cert AresCertificate Signer's certificate.
   */
  public void addSigner(byte[] signature, AresCertificate cert) throws
    AresPKIException
  {
    try
    {
      // Stores the certificate's DER bytes. A parse failure is rethrown without the original error
      // code.
      signer.add(new SignatureInfo(signature, cert.getEncoded()));
    }
    catch (AresPKIException ex)
    {
      throw new AresPKIException("Certificate parse error.");
    }
  }

  /**
   * Encode signer certificate and digital signature to PKCS #7 SignedData.
   *
   * @return byte[]
   */
  public byte[] encode() throws AresPKIException
  {
    byte[] result = null;
    try
    {
      Iterator signers = signer.iterator();
      // With no existing encoding, the first signer builds a new structure over the content. An
      // empty signer set makes the iterator throw NoSuchElementException here.
      if (encoded == null)
      {
        SignatureInfo item = (SignatureInfo) signers.next();
        result = _encode(content, item.cert, item.signature);
      }
      else
      {
        result = encoded;
      }

      // Each call returns a complete new encoding with one more signer added.
      while (signers.hasNext())
      {
        SignatureInfo item = (SignatureInfo) signers.next();
        result = _addSigner(result, item.cert, item.signature);
      }
    }
    catch (AresPKIException ex)
    {
      ex.printStackTrace();
      // Keeps the native error code while adding context to the message.
      throw new AresPKIException(ex.getErrorCode(),
        "Encode PKCS #7 SignedData error. Cause:" +
        ex.getMessage());
    }

    // Generate PKCS #7 SignedData DER format,
    // encoded should be null at initial
    encoded = result;
    // Clearing the signers means the next encode() only appends newly added ones. Once encoded is
    // set, setContent() throws.
    signer.clear();
    return encoded;
  }

  /**
   * Not supported.
   *
   * @return Set
   */
  public Set getCertificates()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported.
   *
   * @return Set
   */
  public Set getSignerInfos()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Verify signed data.
   * @throws AresPKIException
   * @return boolean
   */
  public boolean verify() throws AresPKIException
  {
    VerifyResult[] results = null;

    // Periodically run GC before verifying
    if (gcVerifyCount > 0 && (verifyCount++ % gcVerifyCount) == 0)
    {
      System.gc();
    }

    // Detached content is passed as the file path, encoded in the platform default charset.
    if (contentFile == null)
    {
      results = _verify(encoded);
    }
    else
    {
      if (!contentFile.exists())
      {
        throw new AresPKIException("Content file can't found");
      }
      results = _verify(encoded, contentFile.getAbsolutePath().getBytes());
    }
    // Cleared only after native verification returns, so a throwing _verify leaves the previous
    // results in place.
    verifiedCerts.clear();
    notVerifiedCerts.clear();
    certs.clear();

    for (int i = 0; i < results.length; i++)
    {
      // A return code of 0 means the signature verified.
      if (results[i].returnCode == 0L)
      {
        if (checkKeyUsageEnabled)
        {
          boolean[] keyUsage = AresCertificateFactory.getInstance().
            generateCertificate(results[i].cert).getKeyUsage();
          // A certificate with no key usage (null or empty) passes. One whose first key usage bit
          // is false is rejected.
          if (keyUsage != null && keyUsage.length >= 1 && keyUsage[0] == false)
          {
            notVerifiedCerts.add(results[i].cert);
          }
          else
          {
            verifiedCerts.add(results[i].cert);
          }
        }
        else
        {
          verifiedCerts.add(results[i].cert);
        }
      }
      else
      {
        notVerifiedCerts.add(results[i].cert);
      }
    }
    certs.addAll(verifiedCerts);
    certs.addAll(notVerifiedCerts);
    // True when no signer failed. This includes an empty result array.
    return notVerifiedCerts.isEmpty();
  }

  /**
   * Return validate certificates while verify the SignedData.
   * @return Set
   */
  public Set getValidateSignerCertificates()
  {
    // Returns the live internal set, which the next verify() clears.
    return verifiedCerts;
  }

  /**
   * Return invalidate certificates while verify the SignedData.
   * @return Set
   */
  public Set getInvalidateSignerCertificates()
  {
    return notVerifiedCerts;
  }

  /**
   * Return all signer certificates while verify the SignedData.
   * No matter invalidate of some certificates.
   * @return Set
   */
  public Set getSignerCertificates()
  {
    return certs;
  }

  /**
   * Extract content of a attach SignedData.
   *
   * @return byte[]
   */
  public byte[] getContent() throws AresPKIException
  {
    try
    {
      return _extractContent(encoded);
    }
    catch (AresPKIException ex)
    {
      // Native error code for SignedData without content
      if (ex.getErrorCode() == 0xD0040000L)
      {
        return null;
      }
      throw ex;
    }
  }

  /**
   * Set content for a attach signedData.
   * Should be set before signers added to the signedData.
   * @param content byte[]
   */
  public void setContent(byte[] content)
  {
    // Content can only change before any encoding exists. Setting one content source clears the
    // other.
    if (encoded != null)
    {
      throw new IllegalStateException(
        "Can't modify content in exists PKCS #7 SignedData");
    }
    contentFile = null;
    this.content = content;
  }

  /**
   * Set content data mapping file to SignedData.
   * @param contentFile File
   */
  public void setContent(File contentFile)
  {
    if (encoded != null)
    {
      throw new IllegalStateException(
        "Can't modify content in exists PKCS #7 SignedData");
    }
    content = null;
    this.contentFile = contentFile;
  }

  /**
   * Builds a new SignedData over content with a single signer.
   */
  private native byte[] _encode(byte[] content, byte[] cert, byte[] signature) throws
    AresPKIException;

  private native byte[] _addSigner(byte[] encoded, byte[] cert,
                                   byte[] signature) throws
    AresPKIException;

  private native VerifyResult[] _verify(byte[] encoded) throws AresPKIException;

  private native VerifyResult[] _verify(byte[] encoded,
                                        byte[] contentMappingFile) throws
    AresPKIException;

  private native byte[][] _extractSignerCertificates(byte[] encoded) throws
    AresPKIException;

  private native byte[] _extractContent(byte[] encoded) throws AresPKIException;

  /**
   * Takes effect on the next verify() call.
   */
  public void setCheckKeyUsageEnabled(boolean checkKeyUsageEnabled)
  {
    this.checkKeyUsageEnabled = checkKeyUsageEnabled;
  }

  /**
   * Pairs one signature with the DER bytes of its signer certificate.
   */
  private class SignatureInfo
  {
    byte[] signature;
    byte[] cert;

    SignatureInfo(byte[] signature, byte[] cert)
    {
      this.signature = signature;
      this.cert = cert;
    }

    SignatureInfo()
    {

    }
  }

  /**
   * Instances come back from the _verify natives. A returnCode of 0 marks success.
   */
  private class VerifyResult
  {
    byte[] cert;
    long returnCode;

    VerifyResult()
    {
    }
  }
}
