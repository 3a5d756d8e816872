package com.norvolix.pki.cert;

import com.norvolix.pki.AresPKIException;

/**
 * Thrown when a certificate cannot be decoded, read or checked.
 */
public class CertificateException extends AresPKIException
{

	public CertificateException()
	{
	}

	public CertificateException(String msg)
	{
		super(msg);
	}
}
