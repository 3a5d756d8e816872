/*
 * Wraps one token slot through native calls. The constructor opens a session and keeps its handle
 * in sessionID, which most native calls take; close or finalization ends it. Certificates and
 * private keys are found by label and ID, come back as handles, and are wrapped in
 * TokenCertificate or PrivateKey objects. Signing hashes the data in Java with MessageDigest and
 * passes only the digest to the native signer, while decryption passes the data through unchanged.
 * Operations given a PIN log in first and log out afterwards, and the PIN-less forms do neither.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.cert.AresCertificateFactory;
import com.norvolix.pki.cert.CertificateException;
import com.norvolix.pki.token.AresToken;
import com.norvolix.pki.token.AresTokenException;
import com.norvolix.pki.token.PrivateKey;
import com.norvolix.pki.token.TokenCertificate;
import com.norvolix.pki.token.TokenInfo;
import com.norvolix.pki.token.TokenObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AresTokenImpl implements AresToken {
	/**
	 * Slot handle, passed to slot-level queries such as token and mechanism info, and also to the
	 * native signer and decrypter together with the key handle.
	 */
	protected long slotID;

	/**
	 * Handle of the session opened in the constructor; 0 marks it as closed, and both close and
	 * the logout guards in the finally blocks test for it.
	 */
	protected long sessionID;

	protected static Logger logger = Logger.getLogger(AresTokenImpl.class
			.getName());

	/**
	 * Defaults to true, so an unreachable object ends its session when the garbage collector
	 * finalizes it; closeInFinalization changes this.
	 */
	private boolean closeInFinalize = true;

	/**
	 * Every constructed object holds the session handle returned by _openSession; on failure the
	 * native message is logged and rethrown wrapped in a new AresTokenException, and no object is
	 * returned.
	 */
	public AresTokenImpl(long slotID) throws AresTokenException {
		this.slotID = slotID;
		try {
			// open default session
			this.sessionID = this._openSession(slotID);
		} catch (AresTokenException ex) {
			logger.info("Exception occurs.\n" + ex.getMessage());
			throw new AresTokenException("Open default session error. ("
					+ ex.getMessage() + ")");
		}
	}

	/**
	 * Repeated calls are harmless: the first closes the session and zeroes sessionID, and later
	 * ones see 0 and return. If _closeSession throws, sessionID stays set and a later call tries
	 * again.
	 */
	public void close() throws AresTokenException {
		if (this.sessionID != 0) {
			this._closeSession(sessionID);
			this.sessionID = 0;
		}
	}

	/**
	 * An exception from close propagates before super.finalize runs, and the JVM ignores
	 * exceptions thrown out of finalize.
	 */
	protected void finalize() throws Throwable {
		if (this.closeInFinalize)
			this.close();
		super.finalize();
	}

	/**
	 * This function is used to set if token is closed in method
	 * <code>finalize()</code>
	 * 
	 * @param flag
	 *            true indicates that token is closed in <code>finalize()</code>
	 */
	public void closeInFinalization(boolean flag) {
		this.closeInFinalize = flag;
	}

	public TokenCertificate[] getCertificates() throws AresTokenException {
		return this.getCertificates(null, null);
	}

	public TokenCertificate[] getCertificates(byte[] keyLabel, byte[] keyID)
			throws AresTokenException {
		// A null handle array from the native search is returned as null rather than as an empty
		// array, while an empty handle array yields an empty result.
		long[] handlers = this._FindCertificates(sessionID, keyLabel, keyID);
		if (handlers == null)
			return null;

		List certs = new ArrayList();

		for (int i = 0; i < handlers.length; i++) {
			byte[] id = null, label = null;
			// Error code 19 from either attribute read is tolerated and leaves that value null;
			// any other error aborts the whole listing.
			try {
				id = this._getObjID(sessionID, handlers[i]);
			} catch (AresTokenException ex) {
				if (ex.getErrorCode() != 19L)
					throw ex;
			}
			try {
				label = this._getObjLabel(sessionID, handlers[i]);
			} catch (AresTokenException ex) {
				if (ex.getErrorCode() != 19L)
					throw ex;
			}
			// Each entry keeps its handle plus whatever ID and label could be read, so either may
			// be null.
			certs.add(new TokenCertificate(handlers[i], id, label));
		}

		return (TokenCertificate[]) certs
				.toArray(new TokenCertificate[0]);
	}

	public long[] generateRSAKeyPair(byte[] pin, byte[] keyLabel, byte[] keyID,
			int keyLen) throws AresTokenException {
		// keyLen is widened from int to long, and the PIN goes straight to the native call; no
		// _login or _logout is done here.
		return this._generateRSAKeyPair(sessionID, pin, keyLabel, keyID, keyLen);
	}

	public TokenCertificate importCertificate(byte[] keyLabel, byte[] keyID,
			byte[] certb) throws AresTokenException, CertificateException {
		// The bytes are parsed first, so a malformed certificate fails with CertificateException
		// before the token is touched.
		AresCertificate cert = AresCertificateFactory.getInstance()
				.generateCertificate(certb);
		return this.importCertificate(keyLabel, keyID, cert);
	}

	public TokenCertificate importCertificate(byte[] keyLabel, byte[] keyID,
			AresCertificate cert) throws AresTokenException,
			CertificateException {
		// Issuer, subject, serial and full encoding all come from the parsed certificate. The
		// serial uses BigInteger.toByteArray, a signed big-endian form that gains a leading zero
		// byte when the top bit is set. Flags are 0 and the private flag is false.
		long certHandler = this._importCertificate2(0, this.sessionID, false, keyLabel,
				keyID, cert.getIssuerDER(), cert.getSubjectDER(), cert
						.getSerialNumber().toByteArray(), cert.getEncoded());
		// The result reuses the caller's ID and label rather than reading them back, so it carries
		// nulls if the caller passed nulls.
		return new TokenCertificate(certHandler, keyID, keyLabel);
	}

	public AresCertificate exportCertificate(long certHandler)
			throws AresTokenException, AresPKIException {
		// The native call returns the stored encoding, which is parsed again into an
		// AresCertificate.
		return AresCertificateFactory.getInstance().generateCertificate(
				this._exportCertificate(sessionID, certHandler));
	}

	public AresCertificate exportCertificate(TokenCertificate tokenCert)
			throws AresTokenException, AresPKIException {
		return this.exportCertificate(tokenCert.getHandler());
	}

	public byte[] RSASign(TokenCertificate tokenCert, int algorithm, byte[] data)
			throws AresTokenException {
		// No PIN means no login or logout, so the token's current login state decides whether the
		// key may be used.
		return this.RSASign(null, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, data, false);
	}

	public byte[] RSASign(PrivateKey privateKey, int algorithm, byte[] data)
			throws AresTokenException {
		return this.RSASign(null, privateKey.getLabel(), privateKey.getId(),
				algorithm, data, false);
	}

	public byte[] RSASign(byte[] pin, TokenCertificate tokenCert,
			int algorithm, byte[] data) throws AresTokenException {
		// The PIN forms set needLogin, so one call logs in, signs and logs out.
		return this.RSASign(pin, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, data, true);
	}

	public byte[] RSASign(byte[] pin, PrivateKey privateKey, int algorithm,
			byte[] data) throws AresTokenException {
		return this.RSASign(pin, privateKey.getLabel(), privateKey.getId(),
				algorithm, data, true);
	}

	/**
	 * Login comes before the key lookup. Logout runs in finally, even when the lookup or signing
	 * throws, but only when this call's login succeeded and the session is still open.
	 */
	private byte[] RSASign(byte[] pin, byte[] keyLabel, byte[] keyID,
			int digestAlg, byte[] data, boolean needLogin)
			throws AresTokenException {
		if (needLogin)
			this._login(this.sessionID, pin);
		try {
			long pkHandler = this.findRSAPrivateKey(this.sessionID, keyLabel,
					keyID);

			// getDigestName turns the signing code into a MessageDigest name, and a
			// NoSuchAlgorithmException from getInstance is reported below as an unsupported
			// digest.
			MessageDigest md = MessageDigest
					.getInstance(this.getDigestName(digestAlg));
			// Only the digest of data, not data itself, crosses into native code, together with
			// the same signing code and the key handle.
			return this._RSASign(this.slotID, pkHandler, digestAlg, md
					.digest(data));
		} catch (NoSuchAlgorithmException ex) {
			throw new AresTokenException("Digest algorithm is not supported.");
		} finally {
			// The sessionID check skips logout once the session is closed, and needLogin stops
			// PIN-less calls from logging out a login made elsewhere. An exception from _logout
			// replaces any exception already thrown in the try block.
			if (this.sessionID != 0 && needLogin)
				this._logout(sessionID);
		}
	}

	/**
	 * Follows the same login, lookup and logout order as the byte-array form, but feeds the digest
	 * by reading the stream to its end. The stream is left open for the caller.
	 */
	private byte[] RSASign(byte[] pin, byte[] keyLabel, byte[] keyID,
			int digestAlg, InputStream datain, boolean needLogin)
			throws AresTokenException, IOException {
		if (needLogin)
			this._login(this.sessionID, pin);
		try {
			long pkHandler = this.findRSAPrivateKey(this.sessionID, keyLabel,
					keyID);

			MessageDigest md = MessageDigest
					.getInstance(this.getDigestName(digestAlg));
			// The buffer contents are discarded, because DigestInputStream updates md with every
			// byte it reads, so the loop only has to drain the stream. A 5000-byte stream needs at
			// least three reads of up to 2048 bytes before read returns -1.
			byte[] buf = new byte[2048];
			DigestInputStream mdis = new DigestInputStream(datain, md);
			while (mdis.read(buf) != -1)
				;
			// md.digest() completes the hash over everything read.
			return this._RSASign(this.slotID, pkHandler, digestAlg, md
					.digest());
		} catch (NoSuchAlgorithmException ex) {
			throw new AresTokenException("Digest algorithm is not supported.");
		} finally {
			if (this.sessionID != 0 && needLogin)
				this._logout(sessionID);
		}
	}

	/**
	 * Opens the file, delegates to the stream form and closes the file in finally, so the file is
	 * closed even when login, lookup or signing fails.
	 */
	private byte[] RSASign(byte[] pin, byte[] keyLabel, byte[] keyID,
			int digestAlg, File file, boolean needLogin)
			throws AresTokenException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			return this.RSASign(pin, keyLabel, keyID, digestAlg, fis, needLogin);
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	public byte[] RSASign(TokenCertificate tokenCert, int algorithm,
			File dataFile) throws AresTokenException, IOException {
		return this.RSASign(null, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, dataFile, false);
	}

	public byte[] RSASign(TokenCertificate tokenCert, int algorithm,
			InputStream datain) throws AresTokenException, IOException {
		return this.RSASign(null, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, datain, false);
	}

	public byte[] RSASign(PrivateKey privateKey, int algorithm, File dataFile)
			throws AresTokenException, IOException {
		return this.RSASign(null, privateKey.getLabel(), privateKey.getId(),
				algorithm, dataFile, false);
	}

	public byte[] RSASign(PrivateKey privateKey, int algorithm,
			InputStream datain) throws AresTokenException, IOException {
		return this.RSASign(null, privateKey.getLabel(), privateKey.getId(),
				algorithm, datain, false);
	}

	public byte[] RSASign(byte[] pin, PrivateKey privateKey, int algorithm,
			File dataFile) throws AresTokenException, IOException {
		return this.RSASign(pin, privateKey.getLabel(), privateKey.getId(),
				algorithm, dataFile, true);
	}

	public byte[] RSASign(byte[] pin, PrivateKey privateKey, int algorithm,
			InputStream datain) throws AresTokenException, IOException {
		return this.RSASign(pin, privateKey.getLabel(), privateKey.getId(),
				algorithm, datain, true);
	}

	public byte[] RSASign(byte[] pin, TokenCertificate tokenCert,
			int algorithm, File dataFile) throws AresTokenException,
			IOException {
		return this.RSASign(pin, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, dataFile, true);
	}

	public byte[] RSASign(byte[] pin, TokenCertificate tokenCert,
			int algorithm, InputStream datain) throws AresTokenException,
			IOException {
		return this.RSASign(pin, tokenCert.getLabel(), tokenCert.getId(),
				algorithm, datain, true);
	}

	public byte[] RSADecrypt(byte[] pin, TokenCertificate tokenCert,
			int mechanism, byte[] data) throws AresTokenException {
		return this.RSADecrypt(pin, tokenCert.getLabel(), tokenCert.getId(),
				mechanism, data, true);
	}

	public byte[] RSADecrypt(byte[] pin, PrivateKey privateKey, int mechanism,
			byte[] data) throws AresTokenException {
		return this.RSADecrypt(pin, privateKey.getLabel(), privateKey.getId(),
				mechanism, data, true);
	}

	public byte[] RSADecrypt(TokenCertificate tokenCert, int mechanism,
			byte[] data) throws AresTokenException {
		return this.RSADecrypt(null, tokenCert.getLabel(), tokenCert.getId(),
				mechanism, data, false);
	}

	public byte[] RSADecrypt(PrivateKey privateKey, int mechanism, byte[] data)
			throws AresTokenException {
		return this.RSADecrypt(null, privateKey.getLabel(), privateKey.getId(),
				mechanism, data, false);
	}

	/**
	 * Same PIN and logout rules as signing, but there is no digest step: data goes to the native
	 * decrypter unchanged, along with the mechanism code.
	 */
	protected byte[] RSADecrypt(byte[] pin, byte[] keyLabel, byte[] keyID,
			int mechanism, byte[] data, boolean needLogin)
			throws AresTokenException {
		if (needLogin)
			this._login(this.sessionID, pin);
		try {
			long pkHandler = this.findRSAPrivateKey(this.sessionID, keyLabel,
					keyID);
			return this._RSADecrypt(this.slotID, pkHandler, mechanism, data);
		} finally {
			if (this.sessionID != 0 && needLogin)
				this._logout(sessionID);
		}
	}

	public void updatePIN(byte[] oldPin, byte[] newPIN) throws AresTokenException {
		// Throws for every input; the PINs are never read.
		throw new UnsupportedOperationException("method updatePIN is unsupported");
	}

	/**
	 * Tolerates error code 19 on the ID or label read, as getCertificates does. The three boolean
	 * flags are fixed to true rather than read from the token.
	 */
	public PrivateKey getPrivateKey(long handler) throws AresTokenException {
		byte[] id = null, label = null;
		try {
			id = this._getObjID(this.sessionID, handler);
		} catch (AresTokenException ex) {
			if (ex.getErrorCode() != 19L)
				throw ex;
		}
		try {
			label = this._getObjLabel(this.sessionID, handler);
		} catch (AresTokenException ex) {
			if (ex.getErrorCode() != 19L)
				throw ex;
		}
		return new PrivateKey(handler, id, label, true, true, true);
	}

	public PrivateKey[] getPrivateKeys(byte[] keyLabel, byte[] keyID)
			throws AresTokenException {
		// Returns null, not an empty array, when nothing matches. Each handle is then resolved
		// through getPrivateKey, so one failed attribute read aborts the whole result.
		long[] handlers = this._FindRSAPrivateKey(sessionID, keyLabel, keyID);
		if (handlers == null || handlers.length == 0)
			return null;
		
		PrivateKey[] pks = new PrivateKey[handlers.length];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = this.getPrivateKey(handlers[i]);
		}
		
		return pks;
	}

	public PrivateKey[] getPrivateKeys() throws AresTokenException {
		return this.getPrivateKeys(null, null);
	}

	public void login(byte[] pin) throws AresTokenException {
		// Logs in on the shared session. A later PIN form of sign or decrypt calls _logout on this
		// same session in its finally block.
		this._login(this.sessionID, pin);
	}

	public void logout() throws AresTokenException {
		this._logout(sessionID);
	}

	public void addTokenObject(TokenObject obj) {
		throw new UnsupportedOperationException();
	}

	public void removeTokenObject(TokenObject obj) throws AresTokenException {
		// Deletes the object on the token by its handle; the TokenObject passed in is not changed.
		this._removeObj(this.sessionID, obj.getHandler());
	}

	public TokenObject[] getTokenObjects(byte[] label, byte[] id) {
		throw new UnsupportedOperationException();
	}

	public TokenInfo getTokenInfo() throws AresTokenException {
		// Slot-level query with flags 0 that does not use the session; TokenInfo reads the raw
		// Object array.
		return new TokenInfo(this._getTokenInfo2(0, this.slotID));
	}

	public String getMechanismInfo() throws AresTokenException {
		return this._getMechanismInfo(0, this.slotID);
	}

	public PrivateKey importPrivateKey(byte[] keyLabel, byte[] keyID,
			byte[] subject, java.security.PrivateKey key, boolean isPrivate,
			boolean isSensitive) throws AresTokenException {
		// Only RSA keys are accepted, and they must implement RSAPrivateCrtKey because the CRT
		// parts are read; an RSA key without them fails the cast with ClassCastException.
		if (key.getAlgorithm().equals("RSA")) {
			// RSA Private Key
			RSAPrivateCrtKey pkey = (RSAPrivateCrtKey) key;
			// Flags are 0 and the token flag is true. Each BigInteger component goes through
			// toByteArray, a signed big-endian form that may carry a leading zero byte.
			long pkHandler = this._importRSAPrivateKey(0, this.sessionID, true, isPrivate, isSensitive,
					keyLabel, keyID, subject, 
					pkey.getModulus().toByteArray(),
					pkey.getPublicExponent().toByteArray(),
					pkey.getPrivateExponent().toByteArray(),
					pkey.getPrimeP().toByteArray(),
					pkey.getPrimeQ().toByteArray(),
					pkey.getPrimeExponentP().toByteArray(),
					pkey.getPrimeExponentQ().toByteArray(),
					pkey.getCrtCoefficient().toByteArray());
			// As with certificates, the returned key carries the caller's ID and label rather than
			// values read back from the token.
			return new PrivateKey(pkHandler, keyID, keyLabel);
		} else {
			throw new AresTokenException("Unsupported key algorithm.");
		}
	}

	public String toString() {
		// With slot 1 and session 5, for example, this renders [slotID=1,sessionID=5].
		StringBuffer sb = new StringBuffer();
		sb.append("[slotID=");
		sb.append(this.slotID);
		sb.append(",sessionID=");
		sb.append(this.sessionID);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Narrows the search to exactly one key. It searches by ID alone; if that finds none it tries
	 * the label alone, and if it finds several it tries label and ID together. For example, if two
	 * keys share the ID and only one has the label, the third search returns that one. Zero or
	 * several results after this step throw.
	 */
	private long findRSAPrivateKey(long sessionID, byte[] label, byte[] id)
			throws AresTokenException {
		long[] pkHandlers = this._FindRSAPrivateKey(sessionID, null, id);
		if (pkHandlers == null || pkHandlers.length == 0) {
			pkHandlers = this._FindRSAPrivateKey(sessionID, label, null);
		} else if (pkHandlers.length > 1) {
			pkHandlers = this._FindRSAPrivateKey(sessionID, label, id);
		}
		if (pkHandlers == null || pkHandlers.length == 0) {
			throw new AresTokenException("No private key found.");
		} else if (pkHandlers.length > 1) {
			throw new AresTokenException("Multiple private keys found.");
		} else {
			return pkHandlers[0];
		}
	}

	/**
	 * Maps a signing code to a MessageDigest algorithm name; any code not listed leaves the name
	 * empty.
	 */
	private String getDigestName(int digestAlg) {
		String alg = "";
		switch (digestAlg) {
		case SIGN_ALG_SHA1_RSA_PKCS:
			alg = "SHA1";
			break;
		case SIGN_ALG_MD2_RSA_PKCS:
			alg = "MD2";
			break;
		case SIGN_ALG_MD5_RSA_PKCS:
			alg = "MD5";
			break;
		case SIGN_ALG_RIPEMD128_RSA_PKCS:
			alg = "RIPEMD128";
			break;
		case SIGN_ALG_RIPEMD160_RSA_PKCS:
			alg = "RIPEMD160";
			break;
		case SIGN_ALG_SHA256_RSA_PKCS:
			alg = "SHA256";
			break;
		case SIGN_ALG_SHA384_RSA_PKCS:
			alg = "SHA384";
			break;
		case SIGN_ALG_SHA512_RSA_PKCS:
			alg = "SHA512";
			break;
		case SIGN_ALG_SHA224_RSA_PKCS:
			alg = "SHA224";
			break;
		default:
			break;
		}
		return alg;
	}

	/**
	 * Native entry points: calling one throws UnsatisfiedLinkError unless a loaded library
	 * supplies it. Most take the session handle and a few take the slot. Every call this class
	 * makes with a flags word passes 0.
	 */
	private native long[] _generateRSAKeyPair(long session, byte[] pin,
			byte[] keyLabel, byte[] keyID, long keyLen)
			throws AresTokenException;

	private native long[] _FindCertificates(long session, byte[] keyLabel,
			byte[] keyID);

	private native byte[] _exportCertificate(long session, long certHandler)
			throws AresTokenException;

	private native long _importCertificate(long session, byte[] keyLabel,
			byte[] keyID, byte[] certData) throws AresTokenException;

	private native long[] _FindRSAPrivateKey(long session, byte[] keyLabel,
			byte[] keyID) throws AresTokenException;

	private native byte[] _RSADecrypt(long slot, long pkHandler,
			long mechanism, byte[] data) throws AresTokenException;

	private native byte[] _RSASign(long slot, long pkHandler, long digestAlg,
			byte[] data) throws AresTokenException;

	private native void _login(long session, byte[] pin)
			throws AresTokenException;

	private native void _logout(long session) throws AresTokenException;

	private native long _openSession(long slot) throws AresTokenException;

	private native void _closeSession(long session) throws AresTokenException;

	private native void _closeAllSession(long session) throws AresTokenException;

	private native byte[] _getObjID(long session, long handle)
			throws AresTokenException;

	private native byte[] _getObjLabel(long session, long handle)
			throws AresTokenException;

	private native void _addDataObj(long session, byte[] label, byte[] id,
			byte[] application, byte[] value, char type)
			throws AresTokenException;

	private native long[] _getDataObj(long session, byte[] label, byte[] id,
			byte[] application) throws AresTokenException;

	private native byte[] _getDataValue(long session, long handle)
			throws AresTokenException;

	private native void _removeObj(long session, long handle)
			throws AresTokenException;

	private native String _getTokenInfo(int flags, long slot)
			throws AresTokenException;

	private native Object[] _getTokenInfo2(int flags, long slot)
			throws AresTokenException;

	private native String _getCardModel(int flags, long slot)
			throws AresTokenException;

	private native String _getMechanismInfo(int flags, long slot)
			throws AresTokenException;

	private native long _importCertificate2(int flags, long session,
			boolean isPrivate, byte[] keyLabel, byte[] keyID, byte[] issuer,
			byte[] subject, byte[] serialNumber, byte[] certificate)
			throws AresTokenException;

	private native long _importRSAPrivateKey(int flags, long session,
			boolean isToken, boolean isPrivate, boolean isSensitive,
			byte[] keyLabel, byte[] keyID, byte[] subject, byte[] modulus,
			byte[] publicExponent, byte[] privateExponent, byte[] prime1,
			byte[] prime2, byte[] exponent1, byte[] exponent2,
			byte[] coefficient) throws AresTokenException;
	
	/**
	 * Returns the slot ID
	 */
	public long getSlotID() {
		return slotID;
	}

	/**
	 * Returns the session ID
	 */
	public long getSessionID() {
		// Returns 0 once close has succeeded.
		return sessionID;
	}

}
