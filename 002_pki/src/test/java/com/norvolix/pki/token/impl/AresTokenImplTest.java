/*
 * Drives the token implementations through a PKCS#11 module and checks each result independently
 * with JDK crypto: signatures are verified and ciphertexts made with certificates read from the
 * device directory under STUBS_OUT, and a generated public key is read back with OpenSC's
 * pkcs11-tool. One GCATokenImpl on the GCA50 token is opened before the tests and closed after
 * them, so every test shares it and must log out when done. slot finds a token's slot by opening a
 * plain AresTokenImpl on each slot, reading its label and closing it.
 */
package com.norvolix.pki.token.impl;

import static org.junit.Assert.*;

import com.norvolix.pki.token.AresToken;
import com.norvolix.pki.token.AresTokenException;
import com.norvolix.pki.token.AresTokenManager;
import com.norvolix.pki.token.PrivateKey;
import com.norvolix.pki.token.TokenCertificate;
import com.norvolix.pki.token.TokenInfo;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AresTokenImplTest {
    /**
     * PIN is used for every login and DATA is what every signature covers and what verify checks
     * against.
     */
    public static final byte[] PIN = "123456".getBytes(), DATA = "data to sign".getBytes();
    /**
     * The PEM files here match the certificates on the device, so comparing encodings proves what
     * the token returns.
     */
    static final File DEVICE = new File(System.getenv("STUBS_OUT"), "device");
    static GCATokenImpl gca;

    /** The slot of the token with that label, through the GCA module. */
    static long slot(String label) throws Exception {
        for (long s : AresTokenManager.getInstance(AresTokenManager.GCA).getSlots()) {
            // Each probe is closed before the label is compared, so no session stays open
            // whichever slot matches.
            AresTokenImpl t = new AresTokenImpl(s);
            String l = t.getTokenInfo().getLabel();
            t.close();
            if (l.equals(label)) return s;
        }
        throw new AssertionError(label);
    }

    static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(new File(DEVICE, name)));
    }

    public static void verify(String cert, int alg, byte[] sig) throws Exception {
        // alg 0 selects SHA1withRSA and every other value SHA256withRSA.
        Signature v = Signature.getInstance(alg == 0 ? "SHA1withRSA" : "SHA256withRSA");
        v.initVerify(cert(cert));
        v.update(DATA);
        assertTrue(v.verify(sig));
    }

    static byte[] encrypt(String cert, String padding, byte[] data) throws Exception {
        // padding completes the transformation, such as PKCS1Padding or NoPadding.
        Cipher c = Cipher.getInstance("RSA/ECB/" + padding);
        c.init(Cipher.ENCRYPT_MODE, cert(cert).getPublicKey());
        return c.doFinal(data);
    }

    /** GCA50's public key of that id, as OpenSC's pkcs11-tool reads it off the device. */
    static PublicKey publicKey(String id) throws Exception {
        File f = File.createTempFile("pub", ".der");
        // id is hex text: "08" reads the key generated with id byte 8.
        Process p = new ProcessBuilder("pkcs11-tool", "--module", System.getenv("STUBS_OUT") + "/lib/libaetpkss.so",
                "--token-label", "GCA50", "--read-object", "--type", "pubkey", "--id", id, "-o", f.getPath())
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so the tool cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        byte[] der = Files.readAllBytes(f.toPath());
        f.delete();
        // The DER is parsed as an X.509 SubjectPublicKeyInfo.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    @BeforeClass
    public static void open() throws Exception {
        gca = new GCATokenImpl(slot("GCA50"));
    }

    @AfterClass
    public static void close() throws Exception {
        gca.close();
    }

    @Test
    public void tokenInfoAndMechanisms() throws Exception {
        TokenInfo ti = gca.getTokenInfo();
        assertEquals("GCA50", ti.getLabel());
        assertEquals("SoftHSM project", ti.getManufacturerID());
        assertEquals(16, ti.getSerialNumber().length());
        assertTrue(ti.getFlag(TokenInfo.FLAG_LOGIN_REQUIRED) && ti.getFlag(TokenInfo.FLAG_TOKEN_INITIALIZED));
        assertEquals(4, ti.getMinPinLength());
        // The token's clock must be within one minute of the host's.
        assertTrue(Math.abs(ti.getTime().getTime() - System.currentTimeMillis()) < 60000);
        // The leading newline anchors the match at a line start, and the trailing space keeps
        // codes such as 0x10 from matching.
        assertTrue(gca.getMechanismInfo().contains("\n0x1 "));
    }

    @Test
    public void loginChecksThePin() throws Exception {
        gca.login(PIN);
        gca.logout();
        try {
            gca.login("654321".getBytes());
            fail();
        } catch (AresTokenException ex) {
            assertTrue(ex.getMessage().endsWith("PIN is incorrect."));
        }
    }

    @Test
    public void objectsAreFoundImportedAndRemoved() throws Exception {
        // Before the test adds objects there are two certificates: "sign" with id 1 and "enc" with
        // id 2.
        assertEquals(2, gca.getCertificates().length);
        // Lookup takes a label and an id, with null matching any value.
        TokenCertificate sign = gca.getCertificates("sign".getBytes(), null)[0];
        assertArrayEquals(new byte[] {1}, sign.getId());
        assertArrayEquals(cert("gca-sign.pem").getEncoded(), gca.exportCertificate(sign).getEncoded());
        TokenCertificate enc = gca.getCertificates(null, new byte[] {2})[0];
        // exportCertificate accepts either the TokenCertificate or its bare handle.
        assertArrayEquals(cert("gca-enc.pem").getEncoded(), gca.exportCertificate(enc.getHandler()).getEncoded());

        // generated from a logged-out token, the private key stays on it
        long[] pair = gca.generateRSAKeyPair(PIN, "gen".getBytes(), new byte[] {8}, 2048);
        // Login happens only after generation, so the count of three includes the new private key
        // beside the two existing ones.
        gca.login(PIN);
        try {
            assertEquals(3, gca.getPrivateKeys().length);
            PrivateKey gen = gca.getPrivateKeys("gen".getBytes(), new byte[] {8})[0];
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(publicKey("08"));
            v.update(DATA);
            assertTrue(v.verify(gca.RSASign(gen, AresToken.SIGN_ALG_SHA256_RSA_PKCS, DATA)));
            // Two certificates imported with the same label and id are both kept, so the label
            // lookup returns two.
            TokenCertificate c1 = gca.importCertificate("imp".getBytes(), new byte[] {9}, gca.exportCertificate(sign));
            TokenCertificate c2 = gca.importCertificate("imp".getBytes(), new byte[] {9}, cert("root.pem").getEncoded());
            assertEquals(2, gca.getCertificates("imp".getBytes(), null).length);
            java.security.PrivateKey jdk = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            PrivateKey k = gca.importPrivateKey("imp".getBytes(), new byte[] {9}, null, jdk, true, true);
            assertEquals(k.getHandler(), gca.getPrivateKeys("imp".getBytes(), null)[0].getHandler());
            // Each created object is removed by wrapping its raw handle in a TokenCertificate with
            // null id and label, which restores the two-key state other tests expect.
            for (long h : new long[] {c1.getHandler(), c2.getHandler(), k.getHandler(), pair[0], gen.getHandler()})
                gca.removeTokenObject(new TokenCertificate(h, null, null));
            assertEquals(0, gca.getCertificates("imp".getBytes(), null).length);
            // With no match getPrivateKeys returns null, while getCertificates returns an empty
            // array.
            assertNull(gca.getPrivateKeys(null, new byte[] {8}));
            assertEquals(2, gca.getPrivateKeys().length);
        } finally {
            // Logging out in finally keeps the shared token logged out even when an assertion
            // fails.
            gca.logout();
        }
    }

    @Test
    public void signaturesVerifyWithTheCertificate() throws Exception {
        TokenCertificate c = gca.getCertificates("sign".getBytes(), null)[0];
        File f = File.createTempFile("data", ".txt");
        Files.write(f.toPath(), DATA);
        int alg = AresToken.SIGN_ALG_SHA256_RSA_PKCS;
        // Overloads taking PIN work from a logged-out session; the byte[], File and InputStream
        // forms all sign the same DATA.
        verify("gca-sign.pem", alg, gca.RSASign(PIN, c, alg, DATA));
        verify("gca-sign.pem", alg, gca.RSASign(PIN, c, alg, f));
        gca.login(PIN);
        // The private key is found by the certificate's id.
        PrivateKey k = gca.getPrivateKeys(null, c.getId())[0];
        // Without a PIN argument the session must already be logged in.
        verify("gca-sign.pem", alg, gca.RSASign(c, alg, new ByteArrayInputStream(DATA)));
        verify("gca-sign.pem", alg, gca.RSASign(k, alg, DATA));
        gca.logout();
        verify("gca-sign.pem", alg, gca.RSASign(PIN, k, alg, new ByteArrayInputStream(DATA)));
        f.delete();
        try {
            // Handle 0 with id 7 matches no private key, giving this message.
            gca.RSASign(PIN, new TokenCertificate(0, new byte[] {7}, "none".getBytes()), 0, DATA);
            fail();
        } catch (AresTokenException ex) {
            assertEquals("No private key found.", ex.getMessage());
        }
    }

    @Test
    public void decryptionGivesTheDataBack() throws Exception {
        TokenCertificate c = gca.getCertificates("enc".getBytes(), null)[0];
        assertArrayEquals(DATA, gca.RSADecrypt(PIN, c, AresToken.DECRYPT_ALG_RSA_PKCS1,
                encrypt("gca-enc.pem", "PKCS1Padding", DATA)));
        // DATA padded with zeros to 256 bytes, a full RSA block for a 2048-bit key, since raw
        // decryption returns the whole block.
        byte[] block = Arrays.copyOf(DATA, 256);
        gca.login(PIN);
        try {
            assertArrayEquals(block, gca.RSADecrypt(c, AresToken.DECRYPT_ALG_RSA_RAW, encrypt("gca-enc.pem", "NoPadding", block)));
        } finally {
            gca.logout();
        }
    }

    @Test
    public void gcaCardsPickTheirCertificates() throws Exception {
        // The card ID equals the token's serial number.
        assertEquals(gca.getTokenInfo().getSerialNumber(), gca.getCardID());
        GCAHiCOSTokenImpl hicos = new GCAHiCOSTokenImpl(slot("HICOS"));
        assertArrayEquals(cert("ca.pem").getEncoded(), hicos.exportCertificate(hicos.getCACertificate()).getEncoded());
        assertArrayEquals(cert("root.pem").getEncoded(), hicos.exportCertificate(hicos.getRootCACertificate()).getEncoded());
        // signByGCACertificate signs with SHA1 RSA (alg 0 in verify) using the sign certificate's
        // key, and decryptByGCACertificate uses the enc certificate's key.
        verify("gca-sign.pem", 0, gca.signByGCACertificate(PIN, DATA));
        verify("hicos-sign.pem", 0, hicos.signByGCACertificate(PIN, new ByteArrayInputStream(DATA)));
        assertArrayEquals(DATA, gca.decryptByGCACertificate(PIN, encrypt("gca-enc.pem", "PKCS1Padding", DATA)));
        assertArrayEquals(DATA, hicos.decryptByGCACertificate(PIN, encrypt("hicos-enc.pem", "PKCS1Padding", DATA)));
        hicos.close();
    }
}
