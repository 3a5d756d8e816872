package com.norvolix.pki.cert;

import java.math.BigInteger;
import java.util.Date;

/**
 * One revoked certificate of a CRL, as AresCRL.getRevokedCertificate returns it.
 */
public abstract class AresCRLEntry {
    public abstract boolean hasExtensions();
    public abstract byte[] getEncoded() throws CRLException;
    public abstract Date getRevocationDate();
    public abstract BigInteger getSerialNumber();
    public abstract byte[] getExtensionsDER();
    public abstract int getRevokedReason();
}
