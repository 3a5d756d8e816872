/*
 * Checks AresCertificate decoding, validity checks, extensions, public keys, equality, and
 * certificate and data signature verification. The checks use generated certificates and the JDK's
 * X509Certificate parse of the same bytes as the reference.
 */
package com.norvolix.pki.cert.impl;

import static com.norvolix.pki.cert.impl.Material.*;
import static org.junit.Assert.*;

import com.norvolix.pki.cert.*;
import com.norvolix.pki.core.Oid;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import org.junit.Test;

public class AresCertificateImplTest {
    /**
     * Reads the first entry of a name collection as raw bytes turned into a String.
     */
    private static String first(Collection names) {
        return new String((byte[]) names.iterator().next());
    }

    @Test
    public void inspectsACertificate() throws Exception {
        AresCertificate c = cert("user");
        X509Certificate j = jdk("user");
        assertEquals("C=TW,O=Ares,OU=Test OU,CN=Test User", c.getSubjectDN());
        assertEquals("C=TW,O=Ares,CN=Test CA", c.getIssuerDN());
        assertArrayEquals(j.getSubjectX500Principal().getEncoded(), c.getSubjectDER());
        assertArrayEquals(j.getIssuerX500Principal().getEncoded(), c.getIssuerDER());
        assertEquals(BigInteger.valueOf(0x1001), c.getSerialNumber());
        assertEquals(j.getNotBefore(), c.getNotBefore());
        assertEquals(j.getNotAfter(), c.getNotAfter());
        // With no argument, validity is checked against the current time, which holds because the
        // material is generated during the run.
        c.checkValidity();
        // One second before notBefore and one second after notAfter both fail.
        assertThrows(CertificateNotValidException.class,
                () -> c.checkValidity(new Date(j.getNotBefore().getTime() - 1000)));
        assertThrows(CertificateNotValidException.class,
                () -> c.checkValidity(new Date(j.getNotAfter().getTime() + 1000)));
        assertArrayEquals(j.getSignature(), c.getSignature());
        assertArrayEquals(j.getKeyUsage(), c.getKeyUsage());
        assertEquals(-1, c.getBasicConstraints());
        // Key usage is the only critical extension in user.der.
        assertEquals(Set.of(new Oid("2.5.29.15")), c.getCriticalExtensionOIDs());
        assertTrue(c.getNonCriticalExtensionOIDs().contains(new Oid("2.5.29.17")));
        byte[] san = j.getExtensionValue("2.5.29.17");
        // The JDK returns the value wrapped in an OCTET STRING; dropping its tag and one-octet
        // length leaves what getExtensionValue returns.
        assertArrayEquals(Arrays.copyOfRange(san, 2, san.length), c.getExtensionValue("2.5.29.17"));
        assertEquals("user@ares.test", first(c.getSubjectAlternativeNames()));
        assertEquals("ca@ares.test", first(c.getIssuerAlternativeNames()));
        RSAPublicKey k = (RSAPublicKey) j.getPublicKey(), key = (RSAPublicKey) c.getPublicKey();
        assertEquals(k.getModulus(), key.getModulus());
        assertEquals("Test User", c.getCommonName());
        assertEquals("", c.getCertificateID());
        // Element 0 holds the issuer DER and element 1 the serial bytes, read back with
        // BigInteger.
        byte[][] isn = ((AresCertificateImpl) c).getIssuerAndSerialNumber();
        assertArrayEquals(c.getIssuerDER(), isn[0]);
        assertEquals(c.getSerialNumber(), new BigInteger(isn[1]));
        assertEquals(c, cert("user"));
        // Two parses of the same file are equal and hash alike, so a set keeps only one of them.
        assertEquals(1, new HashSet<>(List.of(c, cert("user"))).size());
        assertNotEquals(c, cert("ca1"));
    }

    @Test
    public void otherCertificates() throws Exception {
        // ca1 has a path length of 0, and moea has no path length limit.
        assertEquals(0, cert("ca1").getBasicConstraints());
        assertEquals(Integer.MAX_VALUE, cert("moea").getBasicConstraints());
        AresCertificate dsa = cert("dsa");
        DSAPublicKey k = (DSAPublicKey) jdk("dsa").getPublicKey();
        DSAPublicKey key = (DSAPublicKey) dsa.getPublicKey();
        DSAParams p = k.getParams(), q = key.getParams();
        assertEquals(List.of(k.getY(), p.getP(), p.getQ(), p.getG()),
                List.of(key.getY(), q.getP(), q.getQ(), q.getG()));
        assertEquals(new BigInteger("80A1", 16), dsa.getSerialNumber());
        // The DSA certificate has no common name, so null is returned.
        assertNull(dsa.getCommonName());
        assertEquals("12345678", cert("org").getCertificateID());
        // The person ID is the name followed by the same four digits that getTailOfCitizenID
        // returns.
        assertEquals("王小明1234", cert("person").getCertificateID());
    }

    @Test
    public void verifiesCertificatesAndSignatures() throws Exception {
        AresCertificate c = cert("user");
        c.verify(cert("ca1"));
        // A certificate not signed by moea fails with SignatureException.
        assertThrows(SignatureException.class, () -> c.verify(cert("moea")));
        int alg = AresCertificate.SIGN_ALG_SHA256_RSA_PKCS;
        byte[] data = bytes("data.txt"), sig = bytes("data.sig");
        // data.sig is checked over both the byte array and the file holding the same data.
        assertTrue(c.verifySignature(alg, sig, data));
        assertTrue(c.verifySignature(alg, sig, file("data.txt")));
        // Flipping one bit of the data or of the signature makes the check return false instead of
        // throwing.
        data[0] ^= 1;
        assertFalse(c.verifySignature(alg, sig, data));
        sig[0] ^= 1;
        assertFalse(c.verifySignature(alg, sig, file("data.txt")));
    }
}
