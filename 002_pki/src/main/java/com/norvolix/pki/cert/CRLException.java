package com.norvolix.pki.cert;

import com.norvolix.pki.AresPKIException;

/**
 * Thrown when a CRL cannot be decoded, read or checked.
 */
public class CRLException extends AresPKIException
{

	public CRLException()
	{
	}

	public CRLException(String msg)
	{
		super(msg);
	}
}
