/*
 * Starts real servers once for the whole class. servers.sh from the stubs folder writes keys,
 * certificates, an index and configurations into a new directory under target. An openssl OCSP
 * responder, the TsaServer.java time-stamp authority and slapd then start on free loopback ports,
 * and startServers waits until each one listens. The tests drive the applet's OCSP, time-stamp and
 * LDAP methods against these servers. query reads the signer field that signOnTheCard sets, so
 * OCSP queries work only after that signing. stopServers destroys the applet, then each process it
 * started.
 */
package com.lanmenex.hca.hcaapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** OCSP, time stamps and LDAP through the applet, against the local servers of stubs/README.md. */
public class HCAAPIAppletServersTest {
	/**
	 * Holds every process started, so stopServers can destroy and wait for each one.
	 */
	private static final List<Process> servers = new ArrayList<>();
	private static Path dir;
	private static String ocspUrl, tsaUrl, ldapPort, signer;
	private static HCAAPIApplet applet;

	@BeforeClass
	public static void startServers() throws Exception {
		// The parent of STUBS_OUT holds servers.sh and TsaServer.java.
		Path stubs = Paths.get(System.getenv("STUBS_OUT")).getParent();
		dir = Files.createTempDirectory(Paths.get("target"), "servers").toAbsolutePath();
		assertEquals(0, new ProcessBuilder("bash", stubs.resolve("servers.sh").toString(), dir.toString())
				.inheritIO().start().waitFor());
		// All three ports are picked before any server starts, and each server is given its port
		// on the command line.
		int ocsp = freePort(), tsa = freePort(), ldap = freePort();
		start(ocsp, "openssl", "ocsp", "-port", "" + ocsp, "-index", file("index.txt"), "-CA", file("ca.pem"),
				"-rsigner", file("ocsp.pem"), "-rkey", file("ocsp.key"));
		// The java launcher runs a single source file directly, so TsaServer.java needs no compile
		// step.
		start(tsa, Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				stubs.resolve("TsaServer.java").toString(), "" + tsa, file("ca.cnf"));
		start(ldap, "slapd", "-d", "0", "-h", "ldap://127.0.0.1:" + ldap + "/", "-f", file("slapd.conf"));
		ocspUrl = "http://127.0.0.1:" + ocsp + "/";
		tsaUrl = "http://127.0.0.1:" + tsa + "/";
		ldapPort = "" + ldap;
		applet = new HCAAPIApplet();
		applet.init();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (applet != null)
			applet.destroy();
		for (Process p : servers) {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void ocspTellsGoodAndRevoked() throws Exception {
		// Serials are in lowercase hex. The request covers both serials, and its card signature is
		// reused by every query below.
		String good = serial("user.der"), revoked = serial("revoked.der");
		String tbs = applet.BuildTobesignedOCSPRequest(good + "," + revoked, "0102030405060708", b64("user.der"));
		assertEquals(0, applet.GetErrorCode());
		String sig = signOnTheCard(tbs);

		// Asks about the good serial alone. The response status is 0 and the certificate status is
		// 0; there is no revocation reason, so the call gives -1 with code 5. A handle 100 past
		// the returned one is unknown and also gives code 5.
		int h = query(good, tbs, sig, "ca.der", ocspUrl);
		assertEquals(0, applet.OCSPGetResponseStatus(h));
		assertEquals(0, applet.OCSPGetCertStatus(h));
		assertEquals(-1, applet.OCSPGetRevokeReason(h));
		assertEquals(5 /* no such field */, applet.GetErrorCode());
		assertEquals(-1, applet.OCSPGetCertStatus(h + 100));
		assertEquals(5 /* no such handle */, applet.GetErrorCode());
		// With the revoked serial in the list, the handle reports status 1 and reason 1.
		h = query(good + "," + revoked, tbs, sig, "ca.der", ocspUrl);
		assertEquals(0, applet.OCSPGetResponseStatus(h));
		assertEquals(1, applet.OCSPGetCertStatus(h));
		assertEquals(1, applet.OCSPGetRevokeReason(h)); // keyCompromise
		assertEquals(0, applet.GetErrorCode());

		// A port nobody listens on makes the query fail with -1.
		assertEquals(-1, query(good, tbs, sig, "ca.der", "http://127.0.0.1:" + freePort() + "/"));
		assertNotEquals(0, applet.GetErrorCode());
		// the responder's answer must chain to the CA given
		assertEquals(-1, query(good, tbs, sig, "tsa.der", ocspUrl));
		assertNotEquals(0, applet.GetErrorCode());
	}

	@Test
	public void timeStampCoversTheData() throws Exception {
		// Both times are in whole seconds because the genTime pattern below parses only to
		// seconds, so a stamp made in the same second as before still passes.
		long before = System.currentTimeMillis() / 1000;
		byte[] data = "data to stamp".getBytes();
		String tsr = applet.TSQuery(tsaUrl, "", b64(data));
		assertEquals(0, applet.GetErrorCode());
		assertEquals(0, applet.TSVerify(tsr, b64(data)));
		assertNotEquals(0, applet.TSVerify(tsr, b64("other data".getBytes())));
		assertNotEquals(0, applet.GetErrorCode());

		SimpleDateFormat gt = new SimpleDateFormat("yyyyMMddHHmmssX");
		// GetTSInfo field 3 is the genTime text, 2 the Base64 SHA-256 of the data, 4 the TSA
		// certificate as Base64 DER and 5 the TSA name.
		long time = gt.parse(applet.GetTSInfo(tsr, 3)).getTime() / 1000;
		assertTrue(before <= time && time <= System.currentTimeMillis() / 1000);
		assertEquals(b64(MessageDigest.getInstance("SHA-256").digest(data)), applet.GetTSInfo(tsr, 2));
		assertEquals(b64("tsa.der"), applet.GetTSInfo(tsr, 4));
		assertEquals("CN=Test tsa", applet.GetTSInfo(tsr, 5));

		// A closed port makes TSQuery return null, and data that is not a response makes GetTSInfo
		// return null, both with a nonzero code.
		assertNull(applet.TSQuery("http://127.0.0.1:" + freePort() + "/", "", b64(data)));
		assertNotEquals(0, applet.GetErrorCode());
		assertNull(applet.GetTSInfo(b64(data), 2));
		assertNotEquals(0, applet.GetErrorCode());
	}

	@Test
	public void ldapReturnsTheStoredCertificate() throws Exception {
		// Each userCertificate;binary value comes back as Base64 DER; a filter matching nothing
		// gives an empty array with code 0, not null.
		assertArrayEquals(new String[] { b64("user.der") }, ldap(ldapPort, "(cn=user)"));
		assertEquals(0, ldap(ldapPort, "(cn=nobody)").length);
		assertEquals(0, applet.GetErrorCode());
	}

	private static String[] ldap(String port, String filter) {
		return applet.GetCertFromLDAP("127.0.0.1", port, "o=test", "userCertificate;binary", filter, "ldap");
	}

	private static int query(String serials, String tbs, String sig, String ca, String url) throws Exception {
		// Passes the signer certificate from signOnTheCard, the Base64 CA certificate the answer
		// must chain to, the responder URL and digest code 7.
		return applet.QueryOCSfromSignedOCSPRequest(serials, tbs, sig, signer, b64(ca), "", url, "", 7);
	}

	/** Signs with key 1 of the first card, as a page does; its certificate 1 becomes the signer. */
	private static String signOnTheCard(String tbs) {
		// Takes the first slot whose card reports a serial, and fails only when the slot ids run
		// out. It closes the session and the module afterwards, so no card state stays open in the
		// shared applet.
		int module = applet.InitModule(null, null), slot = 0;
		while (applet.GetHCACardSN(slot) == null) {
			assertNotEquals("no card", 3 /* CKR_SLOT_ID_INVALID */, applet.GetErrorCode());
			slot++;
		}
		int session = applet.InitSession(slot, 0, "123456");
		signer = applet.GetCertificateFromGPKICard(slot, session, 1, null);
		String sig = applet.MakeSignature(slot, session, applet.GetKeyObjectHandle(slot, session, 0, null, "1"), tbs, 7);
		assertEquals(0, applet.GetErrorCode());
		applet.CloseSession(slot, session);
		applet.CloseModule(module);
		return sig;
	}

	private static String serial(String f) throws Exception {
		// BigInteger.toString(16) gives lowercase hex without leading zeros.
		return ((X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(read(f)))).getSerialNumber().toString(16);
	}

	/**
	 * Each server's output goes to <port>.log in the directory. The loop retries every 100 ms for
	 * up to 30 seconds. A failed bind means the server now holds the port, and start returns; a
	 * server that never listens ends the test through fail.
	 */
	private static void start(int port, String... cmd) throws Exception {
		servers.add(new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(dir.resolve(port + ".log").toFile()).start());
		// listening once the port can't be bound (a bare connection upsets `openssl ocsp`)
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			} catch (java.io.IOException listening) {
				return;
			}
		fail("nothing listens on " + port);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released again when the socket closes.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static String file(String f) {
		return dir.resolve(f).toString();
	}

	private static byte[] read(String f) throws Exception {
		return Files.readAllBytes(dir.resolve(f));
	}

	private static String b64(String f) throws Exception {
		return b64(read(f));
	}

	private static String b64(byte[] b) {
		return Base64Utils.encode(b);
	}
}
