/*
 * Parses the generated CRL with AresCRLImpl and checks its fields against the JDK's X509CRL built
 * from the same bytes. It then checks lookup of revoked entries by serial and by index, the
 * parsing of single entries, signature verification with the issuing and with a different
 * certificate, and parsing from a stream.
 */
package com.norvolix.pki.cert.impl;

import static com.norvolix.pki.cert.impl.Material.*;
import static org.junit.Assert.*;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.AresCRLEntry;
import java.io.*;
import java.math.BigInteger;
import java.security.cert.*;
import java.util.*;
import java.util.stream.IntStream;
import org.junit.Test;

public class AresCRLImplTest {
    /**
     * Serials of the two revoked entries in crl.der.
     */
    private static final BigInteger USER = BigInteger.valueOf(0x1001);
    private static final BigInteger DSA = BigInteger.valueOf(0x80A1);

    @Test
    public void readsACrl() throws Exception {
        AresCRLImpl crl = new AresCRLImpl(bytes("crl.der"));
        // The JDK's parse of the same bytes is the reference for dates, the issuer encoding and
        // the signature.
        X509CRL j = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(bytes("crl.der")));
        assertEquals("C=TW,O=Ares,CN=Test CA", crl.getIssuerDN());
        assertArrayEquals(j.getIssuerX500Principal().getEncoded(), crl.getIssuerDer());
        assertEquals(j.getThisUpdate(), crl.getThisUpdate());
        assertEquals(j.getNextUpdate(), crl.getNextUpdate());
        assertEquals("1.2.840.113549.1.1.11", crl.getSigAlgOID());
        // The signature algorithm name reads as the dotted OID, not as a descriptive name.
        assertEquals("1.2.840.113549.1.1.11", crl.getSigAlgName());
        assertArrayEquals(j.getSignature(), crl.getSignature());
        assertEquals(2, crl.getVersion());
        assertEquals(2, crl.getRevokedCertificateSize());
        assertEquals(2, crl.getRevokedCertificates().size());

        AresCRLEntry user = crl.getRevokedCertificate(USER);
        byte[] der = j.getRevokedCertificate(USER).getEncoded(), ext = user.getExtensionsDER();
        assertArrayEquals(der, user.getEncoded());
        assertEquals(j.getRevokedCertificate(USER).getRevocationDate(), user.getRevocationDate());
        assertEquals(1, user.getRevokedReason());
        Date when = user.getRevocationDate();
        // Parses the same entry 4000 times in parallel, each parse expected to give an equal
        // revocation date.
        assertTrue(IntStream.range(0, 4000).parallel().allMatch(i -> when.equals(new AresCRLEntryImpl(der).getRevocationDate())));
        // The extensions DER is the tail of the entry's encoding.
        assertArrayEquals(Arrays.copyOfRange(der, der.length - ext.length, der.length), ext);
        // An AresCRLEntryImpl2 built from the entry bytes and its serial, date and reason gives
        // the same extensions.
        assertArrayEquals(ext, new AresCRLEntryImpl2(der, USER, user.getRevocationDate(), 1).getExtensionsDER());
        // Index 1 is the second entry in the CRL, the one with the DSA serial.
        AresCRLEntry dsa = crl.getRevokedCertificate(1);
        assertEquals(DSA, dsa.getSerialNumber());
        assertEquals(0, dsa.getRevokedReason());
        // An entry without extensions gives an empty array, not null.
        assertEquals(0, dsa.getExtensionsDER().length);
        // 10 is a prefix of the listed 1001, and 1001 of 100117 (0x17: the revocationDate's tag)
        for (long sn : new long[] {0x10, 0x100117})
            assertNull(crl.getRevokedCertificate(BigInteger.valueOf(sn)));
        // With only two entries, index 2 is out of range and throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> crl.getRevokedCertificate(2));
        // The sorted index lists entry 1 before entry 0.
        assertArrayEquals(new int[] {1, 0}, crl.getSortedRevokedCertsIndex());

        crl.verify(cert("ca1"));
        // The moea certificate did not sign this CRL, so verify throws.
        assertThrows(AresPKIException.class, () -> crl.verify(cert("moea")));
        try (InputStream in = new FileInputStream(file("crl.der"))) {
            assertEquals(DSA, new AresCRLImpl(in).getRevokedCertificate(1).getSerialNumber());
        }
    }
}
