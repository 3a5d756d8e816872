/*
 * A fixed-value CRL entry: the caller supplies the serial, date and reason, and they are stored in
 * final fields that hide the parent's lazy caches. The getters return these fields directly, with
 * no native decoding or copying. Only the extensions are decoded, once, by the parent's lazy
 * getter when the object is constructed.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.cert.CRLException;

import java.math.BigInteger;
import java.util.Date;

public class AresCRLEntryImpl2 extends AresCRLEntryImpl {

	private final BigInteger serialNumber;

	private final Date revocationDate;

	private final byte extensionsDER[];

	private final byte revokedCert[];

	private final int revokedReason;

	public AresCRLEntryImpl2(byte[] revokedCert, BigInteger sn,
			Date revokedDate, int reason) {
		super(revokedCert);
		this.serialNumber = sn;
		this.revocationDate = revokedDate;
		this.revokedCert = revokedCert;
		this.revokedReason = reason;
		// The parent's getter works on the DER passed to super, so this field holds either a copy
		// of the decoded extensions or an empty array, never null.
		this.extensionsDER = super.getExtensionsDER();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[serialNumber=").append(getSerialNumber().toString())
				.append(",revocationDate=").append(getRevocationDate())
				.append(",reason=").append(getRevokedReason()).append("]");
		return sb.toString();
	}

	public boolean hasExtensions() {
		return false;
	}

	public byte[] getEncoded() throws CRLException {
		// The stored array itself is returned, not a copy, so a caller that changes it changes
		// this entry.
		return revokedCert;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public int getRevokedReason() {
		return revokedReason;
	}

	public byte[] getExtensionsDER() {
		return extensionsDER;
	}
}
