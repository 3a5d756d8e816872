/*
 * Checks AresTokenManager against the PKCS#11 modules of the test environment: one manager
 * instance per module, tokens of the class matching the module, and managers that stay usable
 * after freeLibrary. managersShareTheModule opens tokens through two managers plus an HCA card and
 * frees one manager while the other's token is still in use. signs finds a token by label, logs
 * in, signs DATA with the key of a labelled certificate, checks the signature through
 * AresTokenImplTest.verify and logs out, leaving the token open for the caller.
 */
package com.norvolix.pki.token;

import static org.junit.Assert.*;

import com.norvolix.pki.token.impl.AresTokenImplTest;
import com.norvolix.pki.token.impl.GCATokenImpl;
import org.junit.Test;

public class AresTokenManagerTest {
    @Test
    public void managersLoadTheirModulesAndListTheSlots() throws Exception {
        // The GCA constant, the module name "aetpkss" and the no-argument call all return this
        // same instance.
        AresTokenManager m = AresTokenManager.getInstance(AresTokenManager.GCA);
        assertSame(m, AresTokenManager.getInstance("aetpkss"));
        assertSame(m, AresTokenManager.getInstance());
        long[] slots = m.getSlots();
        assertEquals(6, slots.length);
        assertTrue(m.isGCA50Card());
        AresToken t = m.getToken(slots[0]);
        assertTrue(t instanceof GCATokenImpl);
        t.close();
        // After freeLibrary, getInstance still returns the same object and its slot list is
        // unchanged.
        m.freeLibrary();
        assertSame(m, AresTokenManager.getInstance(AresTokenManager.GCA));
        assertArrayEquals(slots, m.getSlots());
    }

    /** The manager's token with that label, after a PIN login it signs with its certificate. */
    private static AresToken signs(AresTokenManager m, String label, String cert) throws Exception {
        // Non-matching tokens are closed before the next slot; the match is returned open, so the
        // caller must close it.
        for (long slot : m.getSlots()) {
            AresToken t = m.getToken(slot);
            if (t.getTokenInfo().getLabel().equals(label)) {
                t.login(AresTokenImplTest.PIN);
                // GCA certificates are labelled "sign" and the others "SIGN"; the first match
                // signs with SHA1 RSA, which is alg 0 in verify.
                AresTokenImplTest.verify(cert, 0, t.RSASign(t.getCertificates(cert.startsWith("gca") ? "sign".getBytes()
                        : "SIGN".getBytes(), null)[0], AresToken.SIGN_ALG_SHA1_RSA_PKCS, AresTokenImplTest.DATA));
                t.logout();
                return t;
            }
            t.close();
        }
        throw new AssertionError(label);
    }

    /** The ERACOM and GCA modules are one SoftHSM2: their tokens work side by side, with an HCA card
     * open, and after one manager is freed. */
    @Test
    public void managersShareTheModule() throws Exception {
        HCAToken card = HCATokenManagerTest.insert("HCA2-ORG", HCATokenManager.PCSC_READER);
        AresTokenManager eracom = AresTokenManager.getInstance(AresTokenManager.ERACOM);
        AresTokenManager gca = AresTokenManager.getInstance(AresTokenManager.GCA);
        AresToken hicos = signs(eracom, "HICOS", "hicos-sign.pem");
        AresToken gca50 = signs(gca, "GCA50", "gca-sign.pem");
        assertEquals(4, hicos.getCertificates().length);
        hicos.close();
        // Freeing the ERACOM manager must leave gca50 working, which the next lines check.
        eracom.freeLibrary();
        assertEquals(2, gca50.getCertificates().length);
        signs(gca, "GCA50", "gca-sign.pem").close();
        assertEquals("200000000002", card.getSerialNumber());
        gca50.close();
        card.close();
    }

    @Test
    public void missingLibrariesAreReported() {
        try {
            // A known module constant whose library is absent gives a different message from an
            // unknown name.
            AresTokenManager.getInstance(AresTokenManager.GEM_PLUS);
            fail();
        } catch (AresTokenException ex) {
            assertEquals("No such P11 library.", ex.getMessage());
        }
        try {
            AresTokenManager.getInstance("nosuch");
            fail();
        } catch (AresTokenException ex) {
            assertEquals("Library \"nosuch\" not found.", ex.getMessage());
        }
    }
}
