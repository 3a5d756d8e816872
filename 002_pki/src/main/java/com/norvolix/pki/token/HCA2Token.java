package com.norvolix.pki.token;

import com.norvolix.pki.cert.AresCertificate;

/**
 * Adds the issuing GRCA certificate to the HCA token.
 */
public interface HCA2Token extends HCAToken
{
  /**
   * Return certificate of GRCA who issue the certificate of HCA.
   * @return AresCertificate AresCertificate
   * @throws HCATokenException HCATokenException
   */
  public AresCertificate getGRCACertificate() throws HCATokenException;
}
