package com.norvolix.pki.core;

import java.math.BigInteger;

/**
 * An OBJECT IDENTIFIER, kept as its dotted text; equal OIDs are equal keys.
 */
public class Oid {
    private final String dotted;

    /**
     * From dotted text such as "2.5.29.15".
     */
    public Oid(String dotted) throws DecodeException {
        if (dotted == null || !dotted.matches("[0-2]\\.\\d+(\\.\\d+)*")) {
            throw new DecodeException("Bad OID: " + dotted);
        }
        this.dotted = dotted;
    }

    /**
     * From the content octets of a DER OBJECT IDENTIFIER.
     */
    public Oid(byte[] der) throws DecodeException {
        if (der == null || der.length == 0 || (der[der.length - 1] & 0x80) != 0) {
            throw new DecodeException("Bad OID encoding.");
        }
        StringBuffer sb = new StringBuffer();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < der.length; i++) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(der[i] & 0x7f));
            if ((der[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                // The first arc packs the first two: 40 * x + y, x at most 2.
                int x = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(x).append('.').append(arc.subtract(BigInteger.valueOf(40L * x)));
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            arc = BigInteger.ZERO;
        }
        dotted = sb.toString();
    }

    public boolean equalsWith(String oid) {
        return dotted.equals(oid);
    }

    public boolean equals(Object other) {
        return other instanceof Oid && dotted.equals(((Oid) other).dotted);
    }

    public int hashCode() {
        return dotted.hashCode();
    }

    public String toString() {
        return dotted;
    }
}
