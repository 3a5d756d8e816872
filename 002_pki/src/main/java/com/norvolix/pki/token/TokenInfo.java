/*
 * Carries a description of a token built from a positional array of 18 values: strings at 0 to 4
 * and 15 to 17, numbers at 5 to 14. Strings are trimmed, the flag word is parsed from hexadecimal
 * and tested with the FLAG_ masks through getFlag, and the time string becomes a UTC Date when it
 * parses. The no-argument constructor leaves every field at its default.
 */
package com.norvolix.pki.token;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TokenInfo {

    private String label;
    private String manufacturerID;
    private String model;
    private String serialNumber;
    private int maxSessionCount;
    private int sessionCount;
    private int maxRwSessionCount;
    private int rwSessionCount;
    private int maxPinLength;
    private int minPinLength;
    private int totalPublicMemory;
    private int freePublicMemory;
    private int totalPrivateMemory;
    private int freePrivateMemory;
    private String hardwareVersion;
    private String firmwareVersion;
    private Date time;
    private long flags;

    /**
     * Bit masks for getFlag; several can be ORed into one mask.
     */
    public static final int FLAG_RNG                          = 0x00000001;
    public static final int FLAG_WRITE_PROTECTED              = 0x00000002;
    public static final int FLAG_LOGIN_REQUIRED               = 0x00000004;
    public static final int FLAG_USER_PIN_INITIALIZED         = 0x00000008;
    public static final int FLAG_RESTORE_KEY_NOT_NEEDED       = 0x00000020;
    public static final int FLAG_CLOCK_ON_TOKEN               = 0x00000040;
    public static final int FLAG_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
    public static final int FLAG_DUAL_CRYPTO_OPERATIONS       = 0x00000200;
    public static final int FLAG_TOKEN_INITIALIZED            = 0x00000400;
    public static final int FLAG_SECONDARY_AUTHENTICATION     = 0x00000800;
    public static final int FLAG_USER_PIN_COUNT_LOW           = 0x00010000;
    public static final int FLAG_USER_PIN_FINAL_TRY           = 0x00020000;
    public static final int FLAG_USER_PIN_LOCKED              = 0x00040000;
    public static final int FLAG_USER_PIN_TO_BE_CHANGED       = 0x00080000;
    public static final int FLAG_SO_PIN_COUNT_LOW             = 0x00100000;
    public static final int FLAG_SO_PIN_FINAL_TRY             = 0x00200000;
    public static final int FLAG_SO_PIN_LOCKED                = 0x00400000;
    public static final int FLAG_SO_PIN_TO_BE_CHANGED         = 0x00800000;

    /**
     * Strings and time stay null and every count stays 0.
     */
    public TokenInfo() {

    }

    /**
     * Needs at least 18 entries: a short array throws ArrayIndexOutOfBoundsException, a wrong type
     * ClassCastException, and a null string entry NullPointerException from trim; nothing is
     * caught before the time parse.
     */
    public TokenInfo(Object fields[]) {
        label = ((String) fields[0]).trim();
        manufacturerID = ((String) fields[1]).trim();
        model = ((String) fields[2]).trim();
        serialNumber = ((String) fields[3]).trim();
        // Hex text without a prefix, e.g. "00000405" gives 0x405, which is RNG, LOGIN_REQUIRED and
        // TOKEN_INITIALIZED; parseInt rejects anything above 7FFFFFFF with NumberFormatException,
        // so the long field never holds a value outside int range.
        flags = Integer.parseInt(((String) fields[4]), 16);
        maxSessionCount = ((Number) fields[5]).intValue();
        sessionCount = ((Number) fields[6]).intValue();
        maxRwSessionCount = ((Number) fields[7]).intValue();
        rwSessionCount = ((Number) fields[8]).intValue();
        maxPinLength = ((Number) fields[9]).intValue();
        minPinLength = ((Number) fields[10]).intValue();
        totalPublicMemory = ((Number) fields[11]).intValue();
        freePublicMemory = ((Number) fields[12]).intValue();
        totalPrivateMemory = ((Number) fields[13]).intValue();
        freePrivateMemory = ((Number) fields[14]).intValue();
        hardwareVersion = ((String) fields[15]).trim();
        firmwareVersion = ((String) fields[16]).trim();
        String stime = ((String) fields[17]).trim();
        // Only text longer than 14 characters is parsed, so exactly 14 leaves time null; the first
        // 14 are read as yyyyMMddHHmmss and the rest is dropped.
        if (stime != null && stime.length() > 14) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
                // UTC is appended so the z pattern letter has a zone to read; a parse failure is
                // swallowed and time stays null.
                time = sdf.parse(stime.substring(0, 14) + "UTC");
            } catch (Exception ex) {
            }
        }
    }

    public String getLabel() {
        return label;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Widened from the int that parseInt produced in the array constructor.
     */
    public long getFlags() {
        return flags;
    }

    public int getMaxSessionCount() {
        return maxSessionCount;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public int getMaxRwSessionCount() {
        return maxRwSessionCount;
    }

    public int getRwSessionCount() {
        return rwSessionCount;
    }

    public int getMaxPinLength() {
        return maxPinLength;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public int getTotalPublicMemory() {
        return totalPublicMemory;
    }

    public int getFreePublicMemory() {
        return freePublicMemory;
    }

    public int getTotalPrivateMemory() {
        return totalPrivateMemory;
    }

    public int getFreePrivateMemory() {
        return freePrivateMemory;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Null when the time string had 14 characters or fewer or failed to parse.
     */
    public Date getTime() {
        return time;
    }

    /**
     * True when any bit of mask is set: with FLAG_USER_PIN_LOCKED | FLAG_SO_PIN_LOCKED it returns
     * true if either PIN is locked.
     */
    public boolean getFlag(int mask) {
        return ((flags & mask) != 0);
    }

    /**
     * Prints flags in decimal, so 0x405 shows as 1029, and time through Date.toString in the
     * default zone.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TokenInfo:[Label=").append(label)
                .append(" ,manufacturerID=").append(manufacturerID)
                .append(" ,model=").append(model)
                .append(" ,serialNumber=").append(serialNumber)
                .append(" ,flags=").append(flags)
                .append(" ,maxSessionCount=").append(maxSessionCount)
                .append(" ,sessionCount=").append(sessionCount)
                .append(" ,maxRwSessionCount=").append(maxRwSessionCount)
                .append(" ,rwSessionCount=").append(rwSessionCount)
                .append(" ,maxPinLength=").append(maxPinLength)
                .append(" ,minPinLength=").append(minPinLength)
                .append(" ,totalPublicMemory=").append(totalPublicMemory)
                .append(" ,freePublicMemory=").append(freePublicMemory)
                .append(" ,totalPrivateMemory=").append(totalPrivateMemory)
                .append(" ,freePrivateMemory=").append(freePrivateMemory)
                .append(" ,hardwareVersion=").append(hardwareVersion)
                .append(" ,firmwareVersion=").append(firmwareVersion)
                .append(" ,time=").append(time)
                .append(" ]");
        return sb.toString();
    }
}
