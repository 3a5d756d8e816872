package com.lanmenex.hca.hcaapi;

import java.util.HexFormat;

/**
 * Hex text of byte arrays, two digits a byte.
 */
public class HexUtils {
	public static String encodeHexString(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static byte[] decodeHexString(String data) {
		return HexFormat.of().parseHex(data);
	}
}
