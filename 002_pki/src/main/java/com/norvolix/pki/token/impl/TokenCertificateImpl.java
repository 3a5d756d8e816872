/*
 * Concrete TokenCertificate that passes a handle, id, label and an optional private flag to the
 * superclass constructors.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.TokenCertificate;

public class TokenCertificateImpl extends TokenCertificate{

    public TokenCertificateImpl( long handler, byte[] id, byte[] label) 
    {
        super(handler, id, label);
    }

    public TokenCertificateImpl( long handler, byte[] id, byte[] label, boolean isPrivate) 
    {
        super(handler, id, label, isPrivate);
    }
}
