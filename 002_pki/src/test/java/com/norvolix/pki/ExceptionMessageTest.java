/*
 * Checks the messages built for AresPKIException and AresTokenException from a native error code
 * and a function name. A code with an entry in the message bundle adds a "Reason:" part, and a
 * code without one leaves it out.
 */
package com.norvolix.pki;

import static org.junit.Assert.assertEquals;

import com.norvolix.pki.token.AresTokenException;
import org.junit.Test;

public class ExceptionMessageTest {
    @Test
    public void pkiCodesAreLookedUpInTheBundle() {
        assertEquals("Ares PKI native function _f with code: 0xD0040000. Reason: "
                + "cannot find the specified data in the inputted ASN.1 data",
                new AresPKIException(0xD0040000L, "_f").getMessage());
        // With no bundle entry for this code, the message ends after the code.
        assertEquals("Ares PKI native function _f with code: 0xD0600000.",
                new AresPKIException(0xD0600000L, "_f").getMessage());
        assertEquals("plain", new AresPKIException("plain").getMessage());
    }

    @Test
    public void tokenCodesAreLookedUpInTheBundle() {
        AresTokenException known = new AresTokenException(0xA0L, "_login");
        assertEquals("Ares PKI native function _login with code: 0xA0. Reason: PIN is incorrect.",
                known.getMessage());
        // getDescription puts the reason first and the code in parentheses.
        assertEquals("PIN is incorrect. (0xA0)", known.getDescription());
        // Codes print in hex without zero padding, so 7 shows as 0x7.
        assertEquals("Ares PKI native function _login with code: 0x7.",
                new AresTokenException(7L, "_login").getMessage());
    }
}
