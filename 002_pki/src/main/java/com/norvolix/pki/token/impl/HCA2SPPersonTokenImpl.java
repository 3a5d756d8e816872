/*
 * Reads the holder's personal data from card record 0x01 once, in the constructor, and caches it
 * in fields that the getters return unchanged. The bytes after the first are copied out, cut at
 * fixed offsets and decoded as Big5, and the birth date is parsed from seven digit characters. Any
 * exception while parsing is printed as a warning, and the fields not yet set stay null, but the
 * object is still created.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.HCAPersonToken;
import com.norvolix.pki.token.HCATokenException;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class HCA2SPPersonTokenImpl extends HCA2SPTokenImpl implements HCAPersonToken {
	private String name;
	private String englishName;
	private String sex;
	private String id;
	private String category;
	private Date birthday;

	public HCA2SPPersonTokenImpl(int port) throws HCATokenException {
		super(port);
		try {
			byte[] buf = getRecord(0x01);
			int len = buf[0] & 0xf0 + (buf[0] & 0xf);
			byte[] record = new byte[len];
			System.arraycopy(buf, 1, record, 0, len); // record利用 0-base 記錄(handler.getRecord是 1-base記錄)

			this.name = getEncString(record, 0, 40).trim();
			this.englishName = getEncString(record, 40, 100).trim();
			this.sex = getEncString(record, 140, 1);
			this.id = getEncString(record, 148, 10);
			this.category = getEncString(record, 158, 1);

			// birstr : YYYMMDD
			String birstr = new String(record, 141, 7);
			// The year is the first three digits plus 1911, and the month is lowered by one
			// because Calendar months start at zero; for "0790315" this gives year 1990, month
			// index 2 (March), day 15.
			birthday = new GregorianCalendar(Integer.parseInt(birstr.substring(0, 3), 10) + 1911,
					Integer.parseInt(birstr.substring(3, 5), 10) - 1, Integer.parseInt(birstr.substring(5), 10))
							.getTime();
		} catch (Exception ex) {
			// Catching Exception also catches an HCATokenException from getRecord, so a failed
			// card read does not fail construction.
			System.out.println("Warning." + "Parse card infomation error. Cause :" + ex.getMessage());
		}
	}

	public String getName() throws HCATokenException {
		return this.name;
	}

	public String getEnglishName() throws HCATokenException {
		return this.englishName;
	}

	public String getSex() throws HCATokenException {
		return this.sex;
	}

	public Date getBirthday() throws HCATokenException {
		return birthday;
	}

	public String getID() throws HCATokenException {
		return this.id;
	}

	public String getCategory() throws HCATokenException {
		return this.category;
	}

	/**
	 * Decodes the slice as Big5 and falls back to the platform default charset if the runtime does
	 * not support Big5.
	 */
	private static String getEncString(byte[] b, int offset, int length) {
		try {
			return new String(b, offset, length, "Big5");
		} catch (UnsupportedEncodingException ex) {
			return new String(b, offset, length);
		}
	}

}
