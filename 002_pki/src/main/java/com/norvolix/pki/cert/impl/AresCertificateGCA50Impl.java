/*
 * Reads extra certificate fields (rank, certificate type, uniform organization ID, citizen ID tail
 * and entity OID) by passing the inherited cert bytes to native methods. The string getters share
 * one error rule: an AresPKIException whose code equals GCA50_ASN1_DECODE_DATA_INVALID yields
 * null, and any other code is rethrown as a CertificateException with the same message.
 * getCertificateType returns the native value with no such mapping.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.CertificateException;
import com.norvolix.pki.cert.GCA50Certificate;

public class AresCertificateGCA50Impl
    extends AresCertificateImpl
    implements GCA50Certificate {

  /**
   * 无法解析证书公共扩展项数据
   */
  private static final long GCA50_ASN1_DECODE_DATA_INVALID = 0xD0040000L;

  public AresCertificateGCA50Impl(byte[] cert) throws CertificateException {
    super(cert);
  }

  public String getRank() throws CertificateException {

    try {
      int rank = _getGCARank(cert);

      // The numeric rank is returned as decimal text, so rank 3 becomes "3".
      return String.valueOf(rank);
    }
    catch (AresPKIException ex) {
      // This one error code is answered with null, as if the field were absent, rather than with
      // an exception.
      if (ex.getErrorCode() == GCA50_ASN1_DECODE_DATA_INVALID) {
        return null;
      }
      throw new CertificateException(ex.getMessage());
    }
  }

  public int getCertificateType() throws CertificateException {
    return _getGCACertificateType(cert);
  }

  public String getUniformOrganizationID() throws CertificateException {

    try {
      byte[] uorg = _getUniformOrganizationID(cert);

      // new String(byte[]) decodes with the platform default charset; a null result from native
      // code stays null.
      return uorg == null ? null : new String(uorg);
    }
    catch (AresPKIException ex) {
      if (ex.getErrorCode() == GCA50_ASN1_DECODE_DATA_INVALID) {
        return null;
      }
      throw new CertificateException(ex.getMessage());
    }
  }

  public String getTailOfCitizenID() throws CertificateException {

    try {
      byte[] tail = _getTailOfCitizenID(cert);
      return tail == null ? null : new String(tail);
    }
    catch (AresPKIException ex) {
      if (ex.getErrorCode() == GCA50_ASN1_DECODE_DATA_INVALID) {
        return null;
      }
      throw new CertificateException(ex.getMessage());
    }
  }

  public String getEntityOID() throws CertificateException {

    try {
      byte[] oid = _getEntityOID(cert);
      return oid == null ? null : new String(oid);
    }
    catch (AresPKIException ex) {
      if (ex.getErrorCode() == GCA50_ASN1_DECODE_DATA_INVALID) {
        return null;
      }
      throw new CertificateException(ex.getMessage());
    }
  }

  private native int _getGCACertificateType(byte[] cert) throws
      CertificateException;

  private native int _getRank(byte[] cert) throws
      CertificateException;

  private native byte[] _getEntityOID(byte[] cert) throws
      CertificateException;

  private native byte[] _getTailOfCitizenID(byte[] cert) throws
      CertificateException;

  private native byte[] _getUniformOrganizationID(byte[] cert) throws
      CertificateException;
}
