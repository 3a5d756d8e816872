/*
 * Checks the fields that the GCA50 and GCA40 certificate classes read from generated organisation
 * and person certificates. It also checks what those classes return for certificates that lack
 * those fields. GCA40 verification takes the issuer's encoded certificate bytes.
 */
package com.norvolix.pki.cert.impl;

import static com.norvolix.pki.cert.impl.Material.*;
import static org.junit.Assert.*;

import com.norvolix.pki.AresPKIException;
import com.norvolix.pki.cert.CertificateException;
import java.math.BigInteger;
import org.junit.Test;

public class AresCertificateGCAImplTest {
    @Test
    public void readsTheGpkiFields() throws Exception {
        // org.der carries the rank, certificate type, entity OID and uniform organisation ID read
        // here.
        AresCertificateGCA50Impl org = new AresCertificateGCA50Impl(bytes("org.der"));
        assertEquals("3", org.getRank());
        assertEquals(2, org.getCertificateType());
        assertEquals("2.16.886.1.100.3.1", org.getEntityOID());
        assertEquals("12345678", org.getUniformOrganizationID());
        assertEquals("1234",
                new AresCertificateGCA50Impl(bytes("person.der")).getTailOfCitizenID());

        AresCertificateGCA40Impl g = new AresCertificateGCA40Impl(bytes("org.der"));
        assertEquals("C=TW,O=Ares,CN=Ares Org", g.getSubjectDN());
        assertEquals("C=TW,O=行政院,OU=工商憑證管理中心", g.getIssuerDN());
        // This class returns a two-element key usage array.
        assertArrayEquals(new boolean[] {true, true}, g.getKeyUsage());
        assertEquals(jdk("org").getNotAfter(), g.getNotAfter());
        assertEquals(BigInteger.valueOf(3), g.getSerialNumber());
        assertEquals("12345678", g.getCertificateID());
        assertEquals("Ares Org", g.getCommonName());
        // moea.der issued org.der, so verification passes with it and fails with ca1.der.
        g.verify(bytes("moea.der"));
        assertThrows(CertificateException.class, () -> g.verify(bytes("ca1.der")));
    }

    @Test
    public void certificatesWithoutGpkiFields() throws Exception {
        AresCertificateGCA50Impl c = new AresCertificateGCA50Impl(bytes("user.der"));
        // Without these fields the getters return null and the GCA rank returns 0.
        assertNull(c.getRank());
        assertEquals(0, c.getGCARank());
        assertNull(c.getEntityOID());
        assertNull(c.getUniformOrganizationID());
        assertNull(c.getTailOfCitizenID());
        // getCertificateType throws instead, with code 0xD0040000, which ExceptionMessageTest maps
        // to data not found in the ASN.1 input.
        AresPKIException e = assertThrows(AresPKIException.class, c::getCertificateType);
        assertEquals(0xD0040000L, e.getErrorCode());
        AresCertificateGCA40Impl ca = new AresCertificateGCA40Impl(bytes("ca1.der"));
        // A CA certificate without an ID gives an empty string, and all its key usage bits are
        // false.
        assertEquals("", ca.getCertificateID());
        assertArrayEquals(new boolean[2], ca.getKeyUsage());
    }
}
