/*
 * Makes all its material once, before any test runs. setUp runs the openssl script in MATERIAL
 * inside a class-wide temporary folder and keeps each PEM as bare Base64 DER in static fields, the
 * form the applet's certificate methods take. One applet is shared by every test. Each test
 * compares the applet's answers with the JDK's parsing of the same certificate or CRL. Most calls
 * are also followed by a GetErrorCode check, because the applet reports failure through null or -1
 * plus that code.
 */
package com.lanmenex.hca.hcaapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The certificate and CRL jobs of HCAAPIApplet, on material openssl makes at set-up. */
public class HCAAPIAppletCertTest {
	// Two CAs of one name and different keys; a user certificate with key usage and subject
	// directory attributes, serial 8A01; the first CA's CRL revoking it for keyCompromise (1).
	private static final String MATERIAL = """
			set -e
			cat > x.cnf <<'EOF'
			[user]
			keyUsage = critical, digitalSignature, keyEncipherment
			2.5.29.9 = ASN1:SEQUENCE:attrs
			[attrs]
			a = SEQUENCE:birth
			b = SEQUENCE:type
			[birth]
			t = OID:1.3.6.1.5.5.7.9.1
			v = SET:birthv
			[birthv]
			v = GENTIME:19800101000000Z
			[type]
			t = OID:1.2.3.4.1
			v = SET:typev
			[typev]
			v = OID:1.2.3.4.2
			[ca]
			default_ca = d
			[d]
			database = index.txt
			default_md = sha256
			default_crl_days = 7
			EOF
			touch index.txt
			key="-newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes"
			for c in ca ca2; do
			  openssl req -x509 $key -keyout $c.key -subj "/C=TW/O=Test CA/CN=Root" -out $c.pem
			done
			openssl req -new $key -keyout user.key -subj "/C=TW/O=Ares/OU=Unit A/OU=Unit B/CN=Test User" \\
			  | openssl x509 -req -CA ca.pem -CAkey ca.key -set_serial 0x8A01 -extfile x.cnf -extensions user -out user.pem
			openssl x509 -noout -serial -in user.pem > serial.txt
			openssl ca -config x.cnf -keyfile ca.key -cert ca.pem -revoke user.pem -crl_reason keyCompromise
			openssl ca -config x.cnf -keyfile ca.key -cert ca.pem -gencrl -out crl.pem
			""";

	/**
	 * A class rule, so the folder and its files last across all tests and are deleted after the
	 * last one.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static HCAAPIApplet applet;
	private static String ca, ca2, user, crl;
	/**
	 * English day and month names keep the expected strings independent of the default locale;
	 * setUp sets UTC, which matches the dates the applet returns.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);

	@BeforeClass
	public static void setUp() throws Exception {
		// The script runs with set -e, so exit code 0 means every openssl step succeeded; all of
		// its output goes to openssl.log in the folder.
		Process p = new ProcessBuilder("bash", "-c", MATERIAL).directory(dir.getRoot())
				.redirectErrorStream(true).redirectOutput(dir.newFile("openssl.log")).start();
		assertEquals(0, p.waitFor());
		ca = base64("ca.pem");
		ca2 = base64("ca2.pem");
		user = base64("user.pem");
		crl = base64("crl.pem");
		DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
		applet = new HCAAPIApplet();
		applet.init();
	}

	private static String base64(String pem) throws Exception {
		// Drops the BEGIN and END armor lines and all whitespace, leaving a single line of Base64.
		return read(pem).replaceAll("-----[^-]+-----|\\s", "");
	}

	private static String read(String file) throws Exception {
		return Files.readString(dir.getRoot().toPath().resolve(file)).trim();
	}

	private static byte[] der(String base64) {
		return Base64.getDecoder().decode(base64);
	}

	@Test
	public void inspectsCertificate() throws Exception {
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(user)));
		// openssl writes serial=8A01, so GetSerialNumber must give the same hex digits without the
		// prefix.
		assertEquals(read("serial.txt"), "serial=" + applet.GetSerialNumber(user));
		// DNs come in certificate order, C first, separated by commas without spaces. The LDAP
		// variants reverse that order, and the two OU values keep their relative order.
		assertEquals("C=TW,O=Test CA,CN=Root", applet.GetCertIssuerDN(user));
		assertEquals("CN=Root,O=Test CA,C=TW", applet.GetLDAPTypeCertIssuerDN(user));
		String dn = applet.GetCertSubjectDN(user);
		assertEquals("C=TW,O=Ares,OU=Unit A,OU=Unit B,CN=Test User", dn);
		assertEquals("CN=Test User,OU=Unit B,OU=Unit A,O=Ares,C=TW", applet.GetLDAPTypeCertSubjectDN(user));
		// The attribute type matches in any letter case, and the index counts from 1 among the
		// RDNs of that type; a type the DN lacks gives null and a nonzero code.
		assertEquals("Unit A", applet.GetRDNFromDN(dn, "OU", 1, "UTF-8"));
		assertEquals("Unit B", applet.GetRDNFromDN(dn, "ou", 2, "UTF-8"));
		assertNull(applet.GetRDNFromDN(dn, "L", 1, "UTF-8"));
		assertNotEquals(0, applet.GetErrorCode());
		assertEquals(DATE.format(x.getNotBefore()), applet.GetCertNotBefore(user));
		assertEquals(DATE.format(x.getNotAfter()), applet.GetCertNotAfter(user));
		// the Extensions SEQUENCE is the last field of the TBSCertificate
		byte[] tbs = x.getTBSCertificate(), ext = der(applet.GetCertExtension(user));
		// The applet returns the inner Extensions SEQUENCE without its [3] wrapper. That is why it
		// starts with 0x30 and equals the final bytes of the TBS.
		assertArrayEquals(Arrays.copyOfRange(tbs, tbs.length - ext.length, tbs.length), ext);
		assertEquals(0x30, ext[0]);
		// getEncoded of a JDK public key is the SubjectPublicKeyInfo DER, so the applet must
		// return that same structure.
		assertArrayEquals(x.getPublicKey().getEncoded(), der(applet.GetCertPublicKey(user)));
		// digitalSignature is bit 0 and keyEncipherment is bit 2 of the first byte, counted from
		// the top: 1000 0000 plus 0010 0000 gives 0xA0.
		assertArrayEquals(new byte[] {(byte) 0xA0}, der(applet.GetCertKeyUsage(user)));
		byte[] ku = x.getExtensionValue("2.5.29.15");
		// getExtensionValue wraps extnValue in an OCTET STRING. For this short value the header is
		// two bytes, so dropping them leaves exactly the bytes GetExtension returns.
		assertArrayEquals(Arrays.copyOfRange(ku, 2, ku.length), der(applet.GetExtension(user, "2.5.29.15")));
		// The directory attribute of type 1.2.3.4.1 comes back as DER whose OID value is
		// 1.2.3.4.2. Error code 0 marks success, 2 an extension the certificate lacks, and 1 a
		// type that is not an OID.
		assertEquals("1.2.3.4.2", applet.ExtractOIDFromDerCode(applet.GetSubjectDirectoryAttributes(user, "1.2.3.4.1")));
		assertEquals(0, applet.GetErrorCode());
		assertNull(applet.GetExtension(user, "2.5.29.17"));
		assertEquals(2 /* absent */, applet.GetErrorCode());
		assertNull(applet.GetSubjectDirectoryAttributes(user, "notanoid"));
		assertEquals(1 /* bad input */, applet.GetErrorCode());
	}

	@Test
	public void rejectsGarbage() {
		// Valid Base64 of bytes that are not DER, so decoding the Base64 passes and each parser
		// must then fail with null or -1 and a nonzero code.
		String junk = Base64.getEncoder().encodeToString("not a certificate".getBytes());
		assertNull(applet.GetSerialNumber(junk));
		assertNotEquals(0, applet.GetErrorCode());
		assertNull(applet.ExtractOIDFromDerCode(junk));
		assertNotEquals(0, applet.GetErrorCode());
		assertEquals(-1, applet.SearchCRL_GetCertStatus(junk, "8A01"));
		assertNotEquals(0, applet.GetErrorCode());
	}

	@Test
	public void verifiesCertificateSignature() {
		// ca2 has the same name as ca but its own key, so only the signature check can tell them
		// apart.
		assertEquals(0, applet.VerifyCertSignature(user, ca));
		assertEquals(0, applet.GetErrorCode());
		assertNotEquals(0, applet.VerifyCertSignature(user, ca2));
		assertNotEquals(0, applet.GetErrorCode());
	}

	@Test
	public void searchesCrl() throws Exception {
		X509CRL x = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(der(crl)));
		// VerifyCRLSignature takes the public key in the form GetCertPublicKey returns.
		assertEquals(0, applet.VerifyCRLSignature(crl, applet.GetCertPublicKey(ca)));
		assertEquals(0, applet.GetErrorCode());
		assertNotEquals(0, applet.VerifyCRLSignature(crl, applet.GetCertPublicKey(ca2)));
		assertNotEquals(0, applet.GetErrorCode());
		Date revoked = x.getRevokedCertificate(BigInteger.valueOf(0x8A01)).getRevocationDate();
		// The revoked serial gives status 1, reason 1 (the keyCompromise the script set), and its
		// revocation date in the DATE form.
		assertEquals(1, applet.SearchCRL_GetCertStatus(crl, "8A01"));
		assertEquals(1, applet.SearchCRL_GetRevokedReason(crl, "8A01"));
		assertEquals(DATE.format(revoked), applet.SearchCRL_GetRevokedDate(crl, "8A01"));
		// An unlisted serial gives status 0 with code 0, but asking for its reason or date fails.
		assertEquals(0, applet.SearchCRL_GetCertStatus(crl, "8A02"));
		assertEquals(0, applet.GetErrorCode());
		assertEquals(-1, applet.SearchCRL_GetRevokedReason(crl, "8A02"));
		assertNotEquals(0, applet.GetErrorCode());
		assertNull(applet.SearchCRL_GetRevokedDate(crl, "8A02"));
		assertEquals("C=TW,O=Test CA,CN=Root", applet.GetCRLInfo_GetIssuerDN(crl));
		assertEquals(DATE.format(x.getThisUpdate()), applet.GetCRLInfo_GetThisUpdate(crl));
		assertEquals(DATE.format(x.getNextUpdate()), applet.GetCRLInfo_GetNextUpdate(crl));
	}
}
