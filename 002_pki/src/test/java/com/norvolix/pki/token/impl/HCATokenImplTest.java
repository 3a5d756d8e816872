package com.norvolix.pki.token.impl;

import static com.norvolix.pki.token.HCATokenManagerTest.insert;
import static org.junit.Assert.*;

import com.norvolix.pki.cert.AresCertificate;
import com.norvolix.pki.token.*;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.GregorianCalendar;
import javax.crypto.Cipher;
import org.junit.Test;

public class HCATokenImplTest {
    static final byte[] PIN = "123456".getBytes(), DATA = "data".getBytes();

    static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static void verify(AresCertificate c, String alg, byte[] sig) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(x509(c.getEncoded()).getPublicKey());
        v.update(DATA);
        assertTrue(v.verify(sig));
    }

    static byte[] encrypt(AresCertificate c, String padding, byte[] data) throws Exception {
        Cipher e = Cipher.getInstance("RSA/ECB/" + padding);
        e.init(Cipher.ENCRYPT_MODE, x509(c.getEncoded()).getPublicKey());
        return e.doFinal(data);
    }

    static void assertDevice(String pem, AresCertificate c) throws Exception {
        File f = new File(new File(System.getenv("STUBS_OUT"), "device"), pem);
        assertArrayEquals(CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(f)).getEncoded(), c.getEncoded());
    }

    static File file(byte[] data) throws Exception {
        File f = File.createTempFile("hca", ".bin");
        f.deleteOnExit();
        return Files.write(f.toPath(), data).toFile();
    }

    @Test
    public void holderDataIsReadFromTheRecords() throws Exception {
        HCAPersonToken p = (HCAPersonToken) insert("HCA1-PERSON", 0);
        assertArrayEquals(new Object[] {"王小明", "WANG XIAO MING", "M", new GregorianCalendar(1976, 2, 12).getTime(), "A123456789", "1"},
                new Object[] {p.getName(), p.getEnglishName(), p.getSex(), p.getBirthday(), p.getID(), p.getCategory()});
        assertEquals("100000000001", p.getSerialNumber());
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown));
        try {
            assertEquals("A123456789", ((HCAPersonToken) insert("HCA1-PERSON", 1)).getID());
        } finally {
            System.setOut(out);
        }
        assertFalse(shown.toString().contains("A123456789"));
        assertEquals(HCAToken.CARD_TYPE_PERSON, p.getCardType());
        assertEquals(1, p.getHCAVersion());
        assertEquals(62, p.getRecord(1).length);
        assertEquals("\u00011130101100000000001  \u0001\u0001", ((HCAPCSCTokenImpl) p).getCardInfo());
        HCAPersonToken p2 = (HCAPersonToken) insert("HCA2-PERSON", 2);
        assertEquals("林美華", p2.getName());
        assertEquals(new GregorianCalendar(2000, 6, 1).getTime(), p2.getBirthday());
        assertEquals(160, p2.getRecord(1).length);
        HCA2OrganizationToken o = (HCA2OrganizationToken) insert("HCA2-ORG", 0);
        assertArrayEquals(new String[] {"9876543210", "測試診所", "12", "22", "新北市板橋區測試路2號", "02-29876543", "張志明", "C123456789", "M"},
                new String[] {o.getID(), o.getName(), o.getType(), o.getCategory(), o.getAddress(), o.getTelephoneNumber(), o.getOwner(), o.getOwnerID(), o.getOwnerSex()});
        assertEquals(HCAToken.CARD_TYPE_ORGANIZATION, o.getCardType());
        HCAOrganizationToken o1 = (HCAOrganizationToken) insert("HCA1-ORG", 1);
        assertArrayEquals(new String[] {"0123456789", "測試醫院", "01", "臺北市中正區測試路1號", "陳大文"},
                new String[] {o1.getID(), o1.getName(), o1.getVersion(), o1.getAddress(), o1.getOwner()});
        assertEquals("100000000002", o1.getSerialNumber());
    }

    @Test
    public void loginChecksThePinAndMayBeRepeated() throws Exception {
        HCAToken t = insert("HCA1-ORG", 0);
        try {
            t.login("000000".getBytes());
            fail();
        } catch (HCATokenException ex) {
            assertEquals(0xA0, ex.getErrorCode());
        }
        t.login(PIN);
        t.login(PIN);
        insert("HCA1-ORG", 2).login(PIN);
    }

    @Test
    public void signaturesVerifyWithCertificate1() throws Exception {
        HCAPCSCTokenImpl t = (HCAPCSCTokenImpl) insert("HCA1-PERSON", 0);
        t.login(PIN);
        verify(t.getCertificate(1), "SHA1withRSA", t.sign(DATA));
        verify(t.getCertificate(2), "SHA224withRSA", t.sign(2, HCAToken.DIGEST_ALG_SHA224, DATA));
        HCAToken sp = insert("HCA2-PERSON", 3);
        sp.login(PIN);
        verify(sp.getCertificate(1), "SHA1withRSA", sp.sign(DATA));
        verify(sp.getCertificate(1), "SHA1withRSA", sp.sign(file(DATA)));
    }

    @Test
    public void decryptionGivesTheDataBack() throws Exception {
        HCA2PCSCTokenImpl o = (HCA2PCSCTokenImpl) insert("HCA2-ORG", 0);
        o.login(PIN);
        AresCertificate c1 = o.getCertificate(1), c2 = o.getCertificate(2);
        byte[] block = Arrays.copyOf(DATA, 256);
        assertArrayEquals(DATA, o.decrypt(encrypt(c2, "PKCS1Padding", DATA)));
        assertArrayEquals(DATA, o.decrypt(1, encrypt(c1, "PKCS1Padding", DATA)));
        assertArrayEquals(block, o.decrypt(2, encrypt(c2, "NoPadding", block)));
        assertArrayEquals(DATA, o.decrypt(file(encrypt(c2, "PKCS1Padding", DATA))).readAllBytes());
        HCAToken sp = insert("HCA2-PERSON", 3);
        sp.login(PIN);
        assertArrayEquals(DATA, sp.decrypt(1, encrypt(sp.getCertificate(1), "PKCS1Padding", DATA)));
        assertArrayEquals(block, sp.decrypt(encrypt(sp.getCertificate(2), "NoPadding", block)));
        for (int[] bad : new int[][] {{3, 1}, {1, 5}})
            try {
                o.decrypt(bad[0], bad[1], DATA);
                fail();
            } catch (HCATokenException ex) {
                assertTrue(ex.getMessage().startsWith("Illegal "));
            }
    }

    @Test
    public void certificatesAreTheCardsOwn() throws Exception {
        HCA2Token t = (HCA2Token) insert("HCA2-ORG", 0);
        assertDevice("HCA2-ORG-1.pem", t.getCertificate(1));
        assertDevice("HCA2-ORG-2.pem", t.getCertificate(2));
        assertDevice("hca-ca.pem", t.getCACertificate());
        assertDevice("grca.pem", t.getGRCACertificate());
        HCA2Token sp = (HCA2Token) insert("HCA2-PERSON", 4);
        assertDevice("grca.pem", sp.getCertificate(3));
        assertDevice("HCA2-PERSON-2.pem", sp.getCertificate(2));
    }
}
