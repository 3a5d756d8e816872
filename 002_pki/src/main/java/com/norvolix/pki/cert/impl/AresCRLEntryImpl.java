/*
 * Represents one revoked-certificate entry of a CRL, built either from a serial number and date or
 * from the entry's DER bytes. When built from DER, each getter decodes its value through a native
 * method on its first call and caches it in a field, so later calls skip the native layer. Getters
 * hand out copies of the cached arrays, dates and serials. getRevokedReason fills the extensions
 * cache through getExtensionsDER before it reads the reason.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.AresPKI;
import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCRLEntry;
import com.norvolix.pki.cert.CRLException;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AresCRLEntryImpl extends AresCRLEntry {

    static {
        // The native library has to be loaded before any native method below runs, and this block
        // runs once when the class is initialised.
        AresPKI.loadLibrary();
    }

	private BigInteger serialNumber;

	private Date revocationDate;

	private byte extensionsDER[] = null;

	private byte revokedCert[];

	/**
	 * Any negative value means the reason has not been computed yet, which is what
	 * getRevokedReason tests.
	 */
	private int revokedReason = -1;

	/**
	 * This formatter is shared by all instances and SimpleDateFormat keeps internal state while
	 * parsing, so getRevocationDate parses inside a block synchronized on it.
	 */
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

	public AresCRLEntryImpl(BigInteger serial, Date revokedDate) {
		serialNumber = serial;
		revocationDate = revokedDate;
		revokedCert = null;
	}

	/**
	 * Serial and date stay null here, so the getters decode them lazily from these bytes.
	 */
	public AresCRLEntryImpl(byte der[]) {
		revokedCert = der;
	}

	public AresCRLEntryImpl() {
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
		// Entries built from a serial and a date have no DER, so the result is null rather than a
		// copy.
		if (revokedCert == null)
			return null;
		byte[] b = new byte[revokedCert.length];
		System.arraycopy(revokedCert, 0, b, 0, b.length);
		return b;
	}

	public Date getRevocationDate() {
		if (revocationDate == null) {
			try {
				synchronized (DATE_FORMAT) {
					// The native text must match DATE_FORMAT's pattern. If parsing fails, null is
					// returned and the cache stays unset, so the next call tries again.
					revocationDate = DATE_FORMAT
							.parse(_getRevocationDate(revokedCert));
				}
			} catch (Exception e) {
				return null;
			}
		}
		return new Date(revocationDate.getTime());
	}

	public BigInteger getSerialNumber() {
		if (serialNumber == null) {
			serialNumber = new BigInteger(_getSerialNumber(revokedCert));
		}
		// Rebuilding the value from its two's-complement bytes gives the caller a separate
		// instance from the cached one.
		return new BigInteger(serialNumber.toByteArray());
	}

	public byte[] getExtensionsDER() {
		if (extensionsDER == null) {
			try {
				extensionsDER = _getExtensionsDER(revokedCert);
			} catch (AresPKIException ex) {
				// This one error code is not printed. On any failure the cache stays null, an
				// empty array is returned, and the next call retries the native decode.
				if ((int)ex.getErrorCode() != -805044224) {
					ex.printStackTrace();	
				}
			}   
		}
		byte[] b = null;
		if (extensionsDER != null) {
			b = new byte[extensionsDER.length];
			System.arraycopy(extensionsDER, 0, b, 0, b.length);
		} else
			b = new byte[0]; // none(empty)
		return b;
	}

	public int getRevokedReason() {
		// The extensions are decoded first, and absent or empty extensions give reason 0. Errors
		// other than the two codes checked below leave the field at -1, so the method returns -1
		// and retries on the next call.
		if (revokedReason < 0) {
			getExtensionsDER();
			if (extensionsDER == null || extensionsDER.length == 0)
				revokedReason = 0;
			else {
				try {
					revokedReason = _getRevokedReason(getExtensionsDER());
				} catch (AresPKIException ex) {
				    if (ex.getErrorCode() == 2684354564L
					|| (int)ex.getErrorCode() == -805044224) {	
					  revokedReason = 0;
				    }
				}                    
			}
		}
		return revokedReason;
	}

	private native String _getRevocationDate(byte[] der);
    private native long _getRevocationDate2(byte[] der);
	private native byte[] _getSerialNumber(byte[] der);
	native byte[] _getExtensionsDER(byte[] der) throws AresPKIException;
	private native int _getRevokedReason(byte[] der) throws AresPKIException;
}
