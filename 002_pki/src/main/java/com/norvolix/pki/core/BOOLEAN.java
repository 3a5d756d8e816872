/*
 * Decodes the content octets of a DER BOOLEAN: exactly one octet is required, and any nonzero
 * octet reads as true.
 */
package com.norvolix.pki.core;

/**
 * The value octet of a DER BOOLEAN.
 */
public class BOOLEAN {
    private final boolean value;

    public BOOLEAN(byte[] v) throws DecodeException {
        if (v == null || v.length != 1) {
            throw new DecodeException("Bad BOOLEAN length.");
        }
        value = v[0] != 0;
    }

    public boolean getBooleanValue() {
        return value;
    }
}
