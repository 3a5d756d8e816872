/*
 * Loads the native library and checks that it reports the expected native version number and text
 * and the expected Java version.
 */
package com.norvolix.pki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AresPKITest {
    @Test
    public void loadsTheLibraryAndTellsItsVersions() {
        AresPKI.loadLibrary();
        assertEquals(0x01000001, AresPKI.getNativeVersion());
        assertEquals("1.0.0-b1", AresPKI.getNativeVersionInfo());
        assertEquals("1.0.0", AresPKI.getVersion());
    }
}
