/*
 * Wraps an encoded certificate held in mEncoded and answers queries about it by passing those
 * bytes to native methods from the library loaded when the class initializes. Most getters parse
 * once and cache the result in a field, so later calls reuse the first answer. The DN, ID and
 * common-name getters turn native byte arrays into UTF-8 strings. Validity checks build on
 * getNotBefore and getNotAfter, and signature checks treat a native result of zero as success.
 * Several getters return fixed null or zero values, and the extension queries throw
 * UnsupportedOperationException.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.CertificateException;
import com.norvolix.pki.cert.CertificateNotValidException;
import com.norvolix.pki.cert.GCA40Certificate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class AresCertificateGCA40Impl
    extends AresCertificateImpl
    implements GCA40Certificate {

  private static final String NATIVE_CHAR_ENCODING =
      "UTF-8";

  static {
    // Runs once when the class is initialized, so the native library is bound before any instance
    // can call the private native methods below.
    AresPKI.loadLibrary();
  }

  /**
   * Cached pair from _getValidityTime, shared by getNotBefore (index 0) and getNotAfter (index 1);
   * whichever of them runs first fills it.
   */
  private long[] mValidDates = null;

  private BigInteger mSerialNumber = null;

  private String mSubjectDN = null;

  private byte[] mSubjectDER = null;

  private String mIssuerDN = null;

  private byte[] mIssuerDER = null;

  private byte[] mSignature = null;

  /**
   * The encoded certificate given to the constructor; every native call in this class parses these
   * bytes.
   */
  private byte[] mEncoded = null;

  private String mCertID = null;

  private byte[] mCommonName = null;

  public AresCertificateGCA40Impl(byte[] cert)
      throws CertificateException {
    super(cert);
    // Keeps the caller's array itself rather than a copy, so the lazy getters below parse whatever
    // those bytes hold when they are first called.
    mEncoded = cert;
  }

  public Collection getSubjectAlternativeNames() throws
      CertificateException {
    return null;
  }

  public String getSubjectDN() throws CertificateException {
    // Parsed once. If the UTF-8 conversion failed, the field would stay null and the next call
    // would try again, but every Java platform must support UTF-8, so that catch is not reached in
    // practice.
    if (mSubjectDN == null) {
      try {
        mSubjectDN = new String(_getSubjectDN(mEncoded),
                                NATIVE_CHAR_ENCODING);
      }
      catch (UnsupportedEncodingException ex) {}
    }
    return mSubjectDN;
  }

  public byte[] getSubjectDER() throws CertificateException {
    if (mSubjectDER == null) {
      mSubjectDER = _getSubjectDER(mEncoded);
    }
    // Returns the cached array itself, so a caller that edits it changes what later calls see;
    // getEncoded, by contrast, hands out a copy.
    return mSubjectDER;
  }

  public int getBasicConstraints() {
    return 0;
  }

  public String getIssuerDN() throws CertificateException {
    if (mIssuerDN == null) {
      try {
        mIssuerDN = new String(_getIssuerDN(mEncoded),
                               NATIVE_CHAR_ENCODING);
      }
      catch (UnsupportedEncodingException ex) {
      }
    }
    return mIssuerDN;
  }

  public int getGCARank() {
    return 0;
  }

  public int getVersion() throws CertificateException {
    return 0;
  }

  public byte[] getIssuerDER() throws CertificateException {

    if (mIssuerDER == null) {
      mIssuerDER = _getIssuerDER(mEncoded);
    }
    return mIssuerDER;
  }

  public void checkValidity() throws CertificateNotValidException,
      CertificateException {

    // Uses the current system time as the check date.
    checkValidity(new Date());
  }

  public void verify(AresCertificate caCert) throws CertificateException {
    // Delegates with the CA's encoded bytes, so both overloads reach the same native check.
    verify(caCert.getEncoded());
  }

  public void verify(byte[] caCert) throws CertificateException {
    // The native check returns zero on success; any other value becomes the same generic
    // CertificateException, with the code itself not passed on.
    long result = _verify(mEncoded, caCert);

    if (result != 0) {
      throw new CertificateException("Verify error!");
    }
  }

  public byte[] getSigAlgParams() {
    return null;
  }

  public byte[] getTBSCertificate() throws CertificateException {
    return null;
  }

  public boolean[] getKeyUsage() throws CertificateException {

    // Only the two lowest bits of the native value are read. For ku = 2 (binary 10), ret[0] is
    // false and ret[1] is true; for ku = 3 both are true; higher bits are ignored.
    int ku = _getKeyUsage(mEncoded);
    boolean[] ret = new boolean[2];
    ret[0] = ( (ku & 0x01) == 1);
    ret[1] = ( (ku >> 1 & 0x01) == 1);
    return ret;
  }

  public byte[] getSignature() throws CertificateException {

    if (mSignature == null) {
      mSignature = _getSignature(mEncoded);
    }
    return mSignature;
  }

  public String getSigAlgOID() throws CertificateException {
    return null;
  }

  public byte[] getIssuerUniqueID() throws CertificateException {
    return null;
  }

  public String getSigAlgName() {
    return null;
  }

  public byte[] getSubjectUniqueID() throws CertificateException {
    return null;
  }

  public PublicKey getPublicKey() throws CertificateException {
    return null;
  }

  public void checkValidity(Date date) throws CertificateNotValidException,
      CertificateException {

    // Both comparisons are strict, so a date exactly equal to notBefore or notAfter passes. The
    // first call may also trigger the native validity lookup through getNotBefore or getNotAfter.
    if (date.before(getNotBefore())) {
      throw new CertificateNotValidException("Date " + date +
                                             " is not yet valid.");
    }

    if (date.after(getNotAfter())) {
      throw new CertificateNotValidException("Date " + date +
                                             " is expired.");
    }
  }

  public boolean hasUnsupportedCriticalExtension() {
    throw new UnsupportedOperationException("method " +
                                            "hasUnsupportedCriticalExtension" +
                                            " is not support");
  }

  public Set getCriticalExtensionOIDs() {
    throw new UnsupportedOperationException("method " +
                                            "getCriticalExtensionOIDs" +
                                            " is not support");
  }

  public byte[] getEncoded() throws CertificateException {
    // Copies the bytes so callers cannot alter the array that the cached getters and native calls
    // depend on.
    byte[] copy = new byte[mEncoded.length];
    System.arraycopy(mEncoded, 0, copy, 0, mEncoded.length);
    return copy;
  }

  public Date getNotBefore() throws CertificateException {

    if (mValidDates == null) {
      mValidDates = _getValidityTime(mEncoded);
    }
    // The stored value is used as milliseconds since the epoch, as the Date(long) constructor
    // expects.
    return new Date(mValidDates[0]);
  }

  public Date getNotAfter() throws CertificateException {

    if (mValidDates == null) {
      mValidDates = _getValidityTime(mEncoded);
    }
    return new Date(mValidDates[1]);
  }

  public BigInteger getSerialNumber() throws CertificateException {
    if (mSerialNumber == null) {
      // BigInteger(byte[]) reads the native bytes as big-endian two's complement, so a leading
      // byte of 0x80 or above yields a negative number.
      mSerialNumber = new BigInteger(_getSerialNumber(mEncoded));
    }
    return mSerialNumber;
  }

  public Set getNonCriticalExtensionOIDs() {
    throw new UnsupportedOperationException("method " +
                                            "getNonCriticalExtensionOIDs" +
                                            " is not support");
  }

  public byte[] getExtensionValue(String oid) {
    throw new UnsupportedOperationException("method getExtensionValue" +
                                            " is not support");
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    try {
      // Each getter may call into native code. The first one that throws CertificateException ends
      // the chain, and the text built up to that point is still returned after the stack trace is
      // printed.
      buf.append("[certificateID=").append(getCertificateID())
          .append(",commonName=").append(getCommonName())
          .append(",issuerDER=").append(getIssuerDER())
          .append(",issuerDN=").append(getIssuerDN())
          .append(",subjectDER=").append(getSubjectDER())
          .append(",subjectDN=").append(getSubjectDN())
          .append(",serialNumber=").append(getSerialNumber())
          .append(",notBefore=").append(getNotBefore())
          .append(",notAfter=").append(getNotAfter())
          .append(",GCARank=").append(getGCARank())
          .append(",keyUsage=").append(getKeyUsage())
          .append(",encoded=").append(getEncoded()).append("]");
    }
    catch (CertificateException e) {
      e.printStackTrace();
    }
    return buf.toString();
  }

  public String getCertificateID() throws CertificateException {
    if (mCertID == null) {
      try {
        // A null ID is cached as an empty string, so it is not looked up again. An
        // AresPKIException is swallowed and leaves the field null, so this call returns null and
        // the next call retries.
        byte[] id = _getCertID(mEncoded);
        mCertID = (id == null ? "" : new String(id, NATIVE_CHAR_ENCODING));
      }
      catch (UnsupportedEncodingException ex) {
      }
      catch (AresPKIException ex) {
      }

    }
    return mCertID;
  }

  public String getCommonName() {
    if (mCommonName == null) {
      try {
        // Any exception is printed and swallowed, leaving the cache null. This call then returns
        // null, and the next call retries the native lookup.
        mCommonName = _getCommonName(mEncoded);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Only the raw bytes are cached; the string is rebuilt on each call.
    String name = null;
    if (mCommonName != null) {
      try {
        name = new String(mCommonName, NATIVE_CHAR_ENCODING);
      }
      catch (UnsupportedEncodingException ex) {
      }
    }

    return name;
  }

  public byte[][] getIssuerAndSerialNumber() throws CertificateException {

    // The native result is read as two arrays, and each is copied into a fresh array, so the
    // caller gets buffers separate from what the native call returned.
    byte[][] data = _getIssuerAndSerialNumber(this.mEncoded);
    byte[][] ret = new byte[2][];
    ret[0] = new byte[data[0].length];
    ret[1] = new byte[data[1].length];
    System.arraycopy(data[0], 0, ret[0], 0, data[0].length);
    System.arraycopy(data[1], 0, ret[1], 0, data[1].length);
    return ret;
  }

  public boolean verifySignature(int mechanism,
                                 byte[] signature,
                                 byte[] data) throws CertificateException {
    // Checks a signature over in-memory data against this certificate; a native result of zero
    // means it verified.
    return (_verifySignature(mechanism, signature, data, this.mEncoded)) ==
        0L;
  }

  public boolean verifySignature(int mechanism,
                                 byte[] signature,
                                 File file) throws CertificateException {

    // Passes the file's absolute path instead of its contents, so the native code reads the file
    // itself; the path is encoded with the platform default charset because getBytes() is called
    // with no charset.
    long ret = _verifySignatureEx(mechanism,
                                  signature,
                                  file.getAbsolutePath().
                                  getBytes(),
                                  this.mEncoded);

    return ret == 0L;

  }

  private native String _getNotAfter(byte[] cert);

  private native String _getNotBefore(byte[] cert);

  private native byte[] _getSerialNumber(byte[] cert);

  private native byte[] _getSubjectDN(byte[] cert);

  private native byte[] _getIssuerDN(byte[] cert);

  private native byte[] _getSignature(byte[] cert);

  private native byte[] _getPublicKey(byte[] cert);

  private native byte[] _getSubjectDER(byte[] cert);

  private native byte[] _getIssuerDER(byte[] cert);

  private native byte[] _getSubjectUniqueID(byte[] cert);

  private native byte[] _getIssuerUniqueID(byte[] cert);

  private native long _verify(byte[] cert, byte[] caCert);

  private native byte[] _getSubjectAlternativeNames() throws AresPKIException;

  private native byte[] _getCommonName(byte[] cert)
      throws AresPKIException;

  /**
   * Returns the two times that getNotBefore and getNotAfter read at indexes 0 and 1.
   */
  private native long[] _getValidityTime(byte[] cert);

  private native byte[] _getCertID(byte[] cert)
      throws AresPKIException;

  private native byte[][] _getIssuerAndSerialNumber(byte[] cert);

  private native int _getKeyUsage(byte[] cert);

  private native long _verifySignature(int mechanism,
                                       byte[] signature,
                                       byte[] data,
                                       byte[] cert);

  private native long _verifySignatureEx(int mechanism,
                                         byte[] signature,
                                         byte[] filename,
                                         byte[] cert);

}
