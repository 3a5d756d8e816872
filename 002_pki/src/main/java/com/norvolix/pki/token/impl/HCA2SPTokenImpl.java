/*
 * Adds GRCA certificate export and a native decryption that takes only a key index to the parent
 * token, and both use the parent's open card handle.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import com.norvolix.pki.token.HCA2Token;
import com.norvolix.pki.token.HCATokenException;

public class HCA2SPTokenImpl extends HCASPTokenImpl implements HCA2Token {
	private static AresCertificateFactory certFactory = AresCertificateFactory.getInstance();

	public HCA2SPTokenImpl(int port) throws HCATokenException {
		super(port);
	}

	public AresCertificate getGRCACertificate() throws HCATokenException {
		try {
			// Asks the inherited getCertificate for index 0x03 and rethrows any failure with a
			// GRCA-specific message that carries only the cause's text.
			return super.getCertificate(0x03);
		} catch (HCATokenException ex) {
			throw new HCATokenException("Export GRCA certificate error. Cause:" + ex.getMessage());
		}

	}

	@Override
	public byte[] decrypt(int keyIndex, int algorithm, byte[] data) throws HCATokenException {
		if (keyIndex != 0x01 && keyIndex != 0x02) {
			throw new HCATokenException("Illegal private key selected.");
		}
		if (algorithm != 0x02 && algorithm != 0x01) {
			throw new HCATokenException("Illegal algorithm.");
		}
		// The algorithm code is only checked here; the native call gets just the handle, the key
		// index and the data.
		return this._decryptByKey(this.handler, keyIndex, data);
	}

	private native byte[] _decryptByKey(long handle, int keyIndex, byte[] data) throws HCATokenException;
}
