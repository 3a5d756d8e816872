/*
 * A narrower CertificateException that checkValidity throws for validity-check failures.
 */
package com.norvolix.pki.cert;

public class CertificateNotValidException extends CertificateException
{

	public CertificateNotValidException()
	{
	}

	public CertificateNotValidException(String msg)
	{
		super(msg);
	}
}
