package com.norvolix.pki.cert;

import com.norvolix.pki.AresPKIException;

/**
 * Thrown when a signature does not verify.
 */
public class SignatureException extends AresPKIException
{

	public SignatureException()
	{
	}

	public SignatureException(String msg)
	{
		super(msg);
	}
}
