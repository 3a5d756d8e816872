package com.norvolix.pki.cert;

/**
 * Extends CertificateException, so a catch of CertificateException also catches validity failures.
 */
public class AresCertificateNotValidException extends CertificateException
{

	public AresCertificateNotValidException()
	{
	}

	public AresCertificateNotValidException(String msg)
	{
		super(msg);
	}
}
