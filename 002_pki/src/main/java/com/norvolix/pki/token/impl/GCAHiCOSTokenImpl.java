/*
 * Specializes the token for cards whose certificates are found by fixed key IDs: SIGN for signing,
 * KEYX for decryption, and CACert and ROOTCACert for the issuer chain. Each lookup searches once
 * and caches its answer behind a flag, including a null answer. The sign and decrypt helpers
 * resolve their certificate through these lookups, then call the inherited SHA1 RSA signing or
 * DECRYPT_ALG_PKCS_RSA decryption, with or without a PIN. The constructor opens the session
 * through the base class and then lists every certificate into tokenCerts.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.AresTokenException;
import com.norvolix.pki.token.GCAToken;
import com.norvolix.pki.token.TokenCertificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GCAHiCOSTokenImpl extends AresTokenImpl implements GCAToken {
	/**
	 * Filled once in the constructor, and null if the native search returns null. The lookups
	 * below query the token again rather than reading this field.
	 */
	protected TokenCertificate[] tokenCerts = null;

	private TokenCertificate signCert = null;

	private TokenCertificate decryptCert = null;

	private TokenCertificate caCert = null;

	private TokenCertificate rcaCert = null;

	/**
	 * Each flag records that its lookup has run, so a certificate that was not found stays null
	 * for this object even if one is imported later.
	 */
	private boolean hasGetSignCert = false;

	private boolean hasGetDecryptCert = false;

	private boolean hasGetCACert = false;

	private boolean hasGetRCACert = false;

	public GCAHiCOSTokenImpl(long slotID) throws AresTokenException {
		super(slotID);
		// Runs after the base constructor has opened the session, which the search needs.
		this.tokenCerts = this.getCertificates(null, null);
	}

	public byte[] signByGCACertificate(byte[] pin, byte[] data)
			throws AresTokenException {
		// Every sign helper uses the SHA1 code. A missing SIGN certificate fails here, before any
		// login.
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(pin, c, SIGN_ALG_SHA1_RSA_PKCS, data);
	}

	public byte[] signByGCACertificate(byte[] pin, File dataFile)
			throws AresTokenException, IOException {
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(pin, c, SIGN_ALG_SHA1_RSA_PKCS, dataFile);
	}

	public byte[] signByGCACertificate(byte[] pin, InputStream datain)
			throws AresTokenException, IOException {
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(pin, c, SIGN_ALG_SHA1_RSA_PKCS, datain);
	}

	public byte[] signByGCACertificate(byte[] data) throws AresTokenException {
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(c, SIGN_ALG_SHA1_RSA_PKCS, data);
	}

	public byte[] signByGCACertificate(File dataFile)
			throws AresTokenException, IOException {
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(c, SIGN_ALG_SHA1_RSA_PKCS, dataFile);
	}

	public byte[] signByGCACertificate(InputStream datain)
			throws AresTokenException, IOException {
		TokenCertificate c = getGCACertificateForSign();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for sign found.");
		return RSASign(c, SIGN_ALG_SHA1_RSA_PKCS, datain);
	}

	public byte[] decryptByGCACertificate(byte[] pin, byte[] data)
			throws AresTokenException {
		TokenCertificate c = getGCACertificateForDecrypt();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for decrypt found.");
		// Decrypts with the private key matching the KEYX certificate's label and ID, found
		// through the inherited key search.
		return this.RSADecrypt(pin, c, DECRYPT_ALG_PKCS_RSA, data);
	}

	public byte[] decryptByGCACertificate(byte[] data)
			throws AresTokenException {
		TokenCertificate c = getGCACertificateForDecrypt();
		if (c == null)
			throw new AresTokenException(
					"No certificate that is in token for decrypt found.");
		return RSADecrypt(c, DECRYPT_ALG_PKCS_RSA, data);
	}

	public TokenCertificate getGCACertificateForSign()
			throws AresTokenException {
		if (this.hasGetSignCert == false) {
			// The label is null, so the search is by ID only; when several certificates match, the
			// first handle returned is used.
			TokenCertificate[] tc = this.getCertificates(null, "SIGN"
					.getBytes());
			if (tc != null && tc.length > 0)
				this.signCert = tc[0];
			this.hasGetSignCert = true;
		}
		return this.signCert;
	}

	public TokenCertificate getGCACertificateForDecrypt()
			throws AresTokenException {
		if (this.hasGetDecryptCert == false) {
			TokenCertificate[] tc = this.getCertificates(null, "KEYX"
					.getBytes());
			if (tc != null && tc.length > 0)
				this.decryptCert = tc[0];
			this.hasGetDecryptCert = true;
		}
		return this.decryptCert;
	}

	public TokenCertificate getCACertificate() throws AresTokenException {
		if (this.hasGetCACert == false) {
			TokenCertificate[] tc = this.getCertificates(null, "CACert"
					.getBytes());
			if (tc != null && tc.length > 0)
				this.caCert = tc[0];
			this.hasGetCACert = true;
		}
		return this.caCert;
	}

	public TokenCertificate getRootCACertificate() throws AresTokenException {
		if (this.hasGetRCACert == false) {
			TokenCertificate[] tc = this.getCertificates(null, "ROOTCACert"
					.getBytes());
			if (tc != null && tc.length > 0)
				this.rcaCert = tc[0];
			this.hasGetRCACert = true;
		}
		return this.rcaCert;
	}

	public String getCardID() throws AresTokenException {
		// The card ID is the serial number from the slot-level token info.
		return this.getTokenInfo().getSerialNumber();
	}

	private native byte[] _getCardID() throws AresTokenException;
}
