package com.norvolix.pki.token;

import static org.junit.Assert.*;

import com.norvolix.pki.token.impl.GCATokenImpl;
import org.junit.Test;

public class AresTokenManagerTest {
    @Test
    public void managersLoadTheirModulesAndListTheSlots() throws Exception {
        AresTokenManager m = AresTokenManager.getInstance(AresTokenManager.GCA);
        assertSame(m, AresTokenManager.getInstance("aetpkss"));
        assertSame(m, AresTokenManager.getInstance());
        AresTokenManager eracom = AresTokenManager.getInstance("cryptoki");
        assertEquals(6, eracom.getSlotSize());
        eracom.freeLibrary();
        long[] slots = m.getSlots();
        assertEquals(6, slots.length);
        assertEquals(6, m.getSlotSize());
        assertEquals(slots[5], m.getSlot(5));
        assertTrue(m.isGCA50Card());
        AresToken t = m.getToken(slots[0]);
        assertTrue(t instanceof GCATokenImpl);
        t.close();
        m.freeLibrary();
        assertSame(m, AresTokenManager.getInstance(AresTokenManager.GCA));
        assertArrayEquals(slots, m.getSlots());
    }

    @Test
    public void missingLibrariesAreReported() {
        try {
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
