/*
 * Checks that HCATokenManager picks the token implementation from the card's version, holder type
 * and reader. A card is inserted by setting a system property to a device token label: hca.pcsc
 * for the PC/SC reader, hca.port.N for any other reader number.
 */
package com.norvolix.pki.token;

import static org.junit.Assert.*;

import com.norvolix.pki.token.impl.*;
import org.junit.Test;

public class HCATokenManagerTest {
    /** Puts the card (a token label of the device) into the reader and asks the manager for it. */
    public static HCAToken insert(String card, int reader) throws HCATokenException {
        // System properties last for the whole JVM, so a card stays inserted across tests until
        // its property is cleared.
        System.setProperty(reader == HCATokenManager.PCSC_READER ? "hca.pcsc" : "hca.port." + reader, card);
        return HCATokenManager.getInstance().getToken(reader);
    }

    @Test
    public void theTokenClassFollowsTheCardsVersionAndType() throws Exception {
        Object[][] cases = {
            {"HCA1-PERSON", 0, HCAPCSCPersonTokenImpl.class}, {"HCA1-ORG", 0, HCAPCSCOrganizationTokenImpl.class},
            {"HCA2-PERSON", 0, HCA2PCSCPersonTokenImpl.class}, {"HCA2-ORG", 0, HCA2PCSCOrganizationTokenImpl.class},
            {"HCA1-PERSON", 1, HCASPPersonTokenImpl.class}, {"HCA1-ORG", 2, HCASPOrganizationTokenImpl.class},
            {"HCA2-PERSON", 3, HCA2SPPersonTokenImpl.class}, {"HCA2-ORG", 4, HCA2SPOrganizationTokenImpl.class}};
        // Reader 0 yields the PCSC classes and readers 1 to 4 the SP classes, each for version 1
        // or 2 and person or organization.
        for (Object[] c : cases) {
            HCAToken t = insert((String) c[0], (Integer) c[1]);
            assertEquals(c[2], t.getClass());
            t.close();
        }
        // With hca.pcsc cleared the PC/SC reader is empty, so getToken must fail with this
        // message.
        System.clearProperty("hca.pcsc");
        try {
            HCATokenManager.getInstance().getToken(HCATokenManager.PCSC_READER);
            fail();
        } catch (HCATokenException ex) {
            assertEquals("Unable to find HCA Card.", ex.getMessage());
        }
    }
}
