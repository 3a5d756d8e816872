package com.lanmenex.hca.hcaapi;

import java.util.Base64;

/**
 * Base64 text as pages pass it; decoding skips line breaks and other non-Base64 characters.
 */
public class Base64Utils {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return Base64.getMimeDecoder().decode(data);
	}
}
