package com.norvolix.pki.util;

/**
 * Hex text of byte arrays.
 */
public class Hex {
    public static String encode(byte[] data) {
        return java.util.HexFormat.of().formatHex(data);
    }
}
