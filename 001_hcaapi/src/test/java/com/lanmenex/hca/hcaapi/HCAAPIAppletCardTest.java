/*
 * Drives the applet's card methods as a page script would, and checks each result together with
 * GetErrorCode, which every call sets. setUp gives each test a fresh applet, calls init() and gets
 * a module from InitModule. The slot and login helpers find a card by its serial number and keep
 * the slot and session in fields. tearDown closes that session if one is open, then the module,
 * then destroys the applet. Data, hashes, signatures and ciphertexts pass as Base64 strings, and
 * several tests compare them with what the JDK's MessageDigest, Signature, Cipher and
 * CertificateFactory compute from the same bytes.
 */
package com.lanmenex.hca.hcaapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The card jobs of HCAAPIApplet on the SoftHSM2 cards of stubs/README.md ("The device"). */
public class HCAAPIAppletCardTest {
	private static final String PIN = "123456", SO_PIN = "12345678", SHA256 = "7", PKCS1 = "2";
	/**
	 * The applet takes and returns data as Base64, so the text is encoded once and the round trips
	 * below compare against this string.
	 */
	private static final String DATA = b64("data a page signs".getBytes());
	private HCAAPIApplet applet;
	/**
	 * session stays 0 until a test opens one through login or by assignment; tearDown closes it
	 * only when it is above 0.
	 */
	private int module, slot, session;

	@Before
	public void setUp() {
		applet = new HCAAPIApplet();
		applet.init();
		module = applet.InitModule(null, null);
		assertEquals(0, applet.GetErrorCode());
	}

	@After
	public void tearDown() {
		if (session > 0) {
			applet.CloseSession(slot, session);
		}
		applet.CloseModule(module);
		applet.destroy();
	}

	/** The slotId of the card with that serial number, found as a page finds it. */
	private int slot(String sn) {
		// The loop has no upper bound. Slot ids are tried from 0 upward until one reports the
		// wanted serial, and only CKR_SLOT_ID_INVALID (3), meaning the ids ran out, ends the
		// search with a failure. A slot that gives another error or another serial is skipped:
		// with the card in slot 2, the calls for slots 0 and 1 return other values and the loop
		// goes on.
		for (int i = 0;; i++) {
			if (sn.equals(applet.GetHCACardSN(i))) {
				return i;
			}
			assertNotEquals("no card " + sn, 3 /* CKR_SLOT_ID_INVALID */, applet.GetErrorCode());
		}
	}

	/** A user session on the card with that serial number. */
	private void login(String sn) {
		slot = slot(sn);
		// The session goes into the field rather than a local, so tearDown closes it even when a
		// later assertion fails.
		session = applet.InitSession(slot, 0, PIN);
		assertEquals(0, applet.GetErrorCode());
	}

	private int key(int type, int id) {
		// The id is passed as a decimal string. In these tests type 0 picks a private key and type
		// 1 the public key of the same number, as the sign/verify and encrypt/decrypt pairs below
		// show.
		int h = applet.GetKeyObjectHandle(slot, session, type, null, Integer.toString(id));
		assertEquals(0, applet.GetErrorCode());
		return h;
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	private static byte[] bytes(String b64) {
		return Base64.getDecoder().decode(b64);
	}

	private static Certificate cert(String b64) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes(b64)));
	}

	@Test
	public void loadsTheLibrariesOutOfTheJar() {
		// A resource URL starting with jar: shows the native library is found inside the packaged
		// jar and not at a file path.
		assertTrue(HCAAPI.class.getResource("/libHCAPKCS11.so").toString().startsWith("jar:"));
		assertEquals(HCAAPI.Version, HCAAPIApplet.GetNativeVersion());
	}

	@Test
	public void sessionsAndPins() {
		slot = slot("100000000001");
		// A wrong PIN returns -1 and sets CKR_PIN_INCORRECT; the right PIN straight after still
		// opens a session, so one wrong try leaves the card usable.
		assertEquals(-1, applet.InitSession(slot, 0, "000000"));
		assertEquals(0xA0 /* CKR_PIN_INCORRECT */, applet.GetErrorCode());
		int s = applet.InitSession(slot, 0, PIN);
		assertTrue(s > 0);
		assertEquals(0, applet.CloseSession(slot, s));
	}

	/** The unblock checks the SO PIN and leaves the user's PIN as it is. */
	@Test
	public void soSessionUnblocksTheUserPin() {
		slot = slot("100000000001");
		int so = applet.InitSOSession(slot, 0, SO_PIN);
		assertEquals(0, applet.UnblockUserPIN(slot, so, SO_PIN));
		assertEquals(-1, applet.UnblockUserPIN(slot, so, "87654321"));
		assertEquals(0xA0 /* CKR_PIN_INCORRECT */, applet.GetErrorCode());
		assertEquals(0, applet.CloseSession(slot, so));
		// Opening a session with the old user PIN after the unblock shows that PIN unchanged;
		// assigning it to the field lets tearDown close it.
		session = applet.InitSession(slot, 0, PIN);
		assertEquals(0, applet.GetErrorCode());
	}

	@Test
	public void cardData() throws Exception {
		// Each row holds the serial, the card version and the card type, then the fields
		// GetHCABasicData returns: six for type 1 cards and eight for type 0 cards.
		String[][] cards = {
				{ "100000000001", "1", "1", "王小明", "WANG XIAO MING", "M", "0650312", "A123456789", "1" },
				{ "200000000001", "2", "1", "林美華", "LIN MEI HUA", "F", "0890701", "B223456789", "2" },
				{ "100000000002", "1", "0", "0123456789", "測試醫院", "01", "11", "21", "臺北市中正區測試路1號",
						"02-23456789", "陳大文" },
				{ "200000000002", "2", "0", "9876543210", "測試診所", "02", "12", "22", "新北市板橋區測試路2號",
						"02-29876543", "張志明" } };
		for (String[] c : cards) {
			int s = slot(c[0]);
			assertEquals(c[1], Integer.toString(applet.GetCardHCACardVersion(s)));
			assertEquals(c[2], Integer.toString(applet.GetHCACardType(s)));
			String[] fields = Arrays.copyOfRange(c, 3, c.length);
			assertArrayEquals(fields, applet.GetHCABasicData(s));
			// Five strings: the card version, a value all four cards share, the serial followed by
			// two spaces, the card type and "1".
			assertArrayEquals(new String[] { c[1], "1130101", c[0] + "  ", c[2], "1" }, applet.GetHCACardInfo(s));
			assertEquals(2048, applet.GetHCAKeyLength(s));
		}
	}

	@Test
	public void cardObjects() throws Exception {
		login("200000000001");
		// Private key 1 and public key 2 both exist on this card; an id with no key gives -1 and
		// CKR_OBJECT_HANDLE_INVALID.
		assertTrue(key(0, 1) > 0 && key(1, 2) > 0);
		assertEquals(-1, applet.GetKeyObjectHandle(slot, session, 0, null, "9"));
		assertEquals(0x82 /* CKR_OBJECT_HANDLE_INVALID */, applet.GetErrorCode());
		Certificate own = CertificateFactory.getInstance("X.509").generateCertificate(
				new FileInputStream(new File(System.getenv("STUBS_OUT"), "device/HCA2-PERSON-1.pem")));
		// With label cert1 the card returns certificate 1 as Base64 DER, equal to the PEM the
		// stubs wrote. With label cert2 it returns null, so a label that is given must match as
		// well as the id.
		assertEquals(own, cert(applet.GetCertificateFromGPKICard(slot, session, 1, "cert1")));
		assertNull(applet.GetCertificateFromGPKICard(slot, session, 1, "cert2"));

		// Type 2 with a label and a Base64 value makes a key object from 16 zero bytes. Deleting
		// the same handle a second time fails with CKR_OBJECT_HANDLE_INVALID.
		int k = applet.GetKeyObjectHandle(slot, session, 2, "test", b64(new byte[16]));
		assertEquals(0, applet.DeleteKeyObject(slot, session, k));
		assertEquals(-1, applet.DeleteKeyObject(slot, session, k));
		assertEquals(0x82, applet.GetErrorCode());
	}

	@Test
	public void hashSignAndVerify() throws Exception {
		login("200000000002");
		// Digest code 7 gives the Base64 SHA-256 of DATA's bytes, as the MessageDigest comparison
		// shows.
		String hash = applet.HashFunction(slot, session, 7, DATA);
		assertEquals(b64(MessageDigest.getInstance("SHA-256").digest(bytes(DATA))), hash);
		int key = key(0, 1);
		// MakeSignature hashes DATA itself, while MakeSignatureEx signs the hash it is given. RSA
		// PKCS#1 v1.5 signatures are deterministic, so the two must be equal byte for byte.
		String sig = applet.MakeSignature(slot, session, key, DATA, 7);
		assertEquals(sig, applet.MakeSignatureEx(slot, session, key, hash, 7));
		String cert = applet.GetCertificateFromGPKICard(slot, session, 1, null);
		assertEquals(0, applet.VerifySignatureByCert(DATA, 7, sig, cert));
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(cert(cert));
		jdk.update(bytes(DATA));
		assertTrue(jdk.verify(bytes(sig)));
		assertEquals(0, applet.VerifySignature(slot, session, key(1, 1), DATA, 7, sig));

		// Flipping the low bit of byte 9 breaks the signature. The card reports
		// CKR_SIGNATURE_INVALID, while the certificate path reports 3, so the two verify methods
		// use different error codes.
		byte[] changed = bytes(sig);
		changed[9] ^= 1;
		assertEquals(-1, applet.VerifySignature(slot, session, key(1, 1), DATA, 7, b64(changed)));
		assertEquals(0xC0 /* CKR_SIGNATURE_INVALID */, applet.GetErrorCode());
		assertEquals(-1, applet.VerifySignatureByCert(DATA, 7, b64(changed), cert));
		assertEquals(3, applet.GetErrorCode());
		// Digest code 6 is refused by the card with CKR_MECHANISM_INVALID and a null hash.
		assertNull(applet.HashFunction(slot, session, 6 /* DIGEST_ALG_TIGER */, DATA));
		assertEquals(0x70 /* CKR_MECHANISM_INVALID */, applet.GetErrorCode());
	}

	@Test
	public void publicKeyEncryption() {
		login("100000000002");
		// Uses key pair 2 of this card. Ciphertext made with the public key object and ciphertext
		// made with the certificate both decrypt with private key 2, while private key 1 gives
		// null.
		int pub = key(1, 2), pri = key(0, 2);
		String cert = applet.GetCertificateFromGPKICard(slot, session, 2, null);
		String byKey = applet.PublicKeyEncryption(slot, session, pub, DATA, 2);
		assertEquals(DATA, applet.PrivateKeyDecryption(slot, session, pri, byKey, 2));
		String byCert = applet.PublicKeyEncryptionByCert(DATA, 2, cert);
		assertEquals(DATA, applet.PrivateKeyDecryption(slot, session, pri, byCert, 2));
		assertNull(applet.PrivateKeyDecryption(slot, session, key(0, 1), byCert, 2));
	}

	@Test
	public void sessionKeys() throws Exception {
		login("100000000001");
		// The session key decodes to 32 bytes and serves as the AES key below. The IV is 32 hex
		// digits, 16 bytes: the applet takes it as hex, and the JDK gets it through HexUtils.
		String key = applet.GenerateSessionKey(session), iv = "000102030405060708090a0b0c0d0e0f";
		assertEquals(32, bytes(key).length);
		int h = applet.GetKeyObjectHandle(slot, session, 2, "session", key);
		String enc = applet.SymEncryptionAlg(slot, session, h, DATA, iv, 0x1085 /* CKM_AES_CBC_PAD */);
		assertEquals(DATA, applet.SymDecryptionAlg(slot, session, h, enc, iv, 0x1085));
		// The JDK's AES/CBC/PKCS5Padding, with the same key and IV, decrypts the card's ciphertext
		// back to DATA. This proves the applet used that key, that IV and that padding.
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(key), "AES"),
				new IvParameterSpec(HexUtils.decodeHexString(iv)));
		assertEquals(DATA, b64(aes.doFinal(bytes(enc))));
		applet.DeleteKeyObject(slot, session, h);
	}

	@Test
	public void files() throws Exception {
		File f = File.createTempFile("hcaapi", ".bin");
		// Writes DATA's decoded bytes and reads them back as the same Base64; once the file is
		// deleted, the read gives null with error -1.
		assertEquals(0, applet.Util_WriteFileFromBase64(f.getPath(), DATA));
		assertEquals(DATA, applet.Util_ReadFileToBase64(f.getPath()));
		assertTrue(f.delete());
		assertNull(applet.Util_ReadFileToBase64(f.getPath()));
		assertEquals(-1, applet.GetErrorCode());
		// only files in the temporary folder are a page's to write and read
		File jdk = new File(System.getProperty("java.home")), outside = new File(jdk, f.getName());
		outside.deleteOnExit();
		assertEquals(-1, applet.Util_WriteFileFromBase64(outside.getPath(), DATA));
		assertFalse(outside.exists());
		// java.home/release lies outside the temporary folder, so reading it fails with -1 even
		// though the file exists.
		assertNull(applet.Util_ReadFileToBase64(new File(jdk, "release").getPath()));
		assertEquals(-1, applet.GetErrorCode());
	}
}
