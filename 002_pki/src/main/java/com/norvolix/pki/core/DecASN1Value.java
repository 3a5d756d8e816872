/*
 * Parses one DER element from a byte range and, for constructed elements, parses its children into
 * a tree in the same pass. Each node keeps a reference to the shared source array and offsets into
 * it, not a copy. The constructor reads the tag and then the length, checks that the value fits
 * before the end of the range, and then recurses over the value when the constructed bit is set.
 * getV and getTLV copy the value, or the whole element, out of the source array on each call.
 */
package com.norvolix.pki.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One decoded DER element: its tag, where its value lies in the encoding, the name the schema
 * gave it and, when constructed, its children.
 */
public class DecASN1Value {
    /**
     * Tag octets packed big-endian into one int, with the first octet in the highest used byte; a
     * one-octet tag such as SEQUENCE is just 0x30.
     */
    int tag;
    byte[] src;
    /**
     * Offset of the tag octet; valueStart - start is the size of the tag and length header.
     */
    int start;
    int valueStart;
    int len;
    String name;
    String alt;
    DecASN1Value parent;
    List children = new ArrayList();

    DecASN1Value(byte[] src, int start, int end, DecASN1Value parent) throws DecodeException {
        this.src = src;
        this.start = start;
        this.parent = parent;
        int p = start;
        if (p >= end) {
            throw new DecodeException("Incomplete ASN.1 data.");
        }
        tag = src[p++] & 0xff;
        // Low five bits all set mark a multi-octet tag; the following octets are appended until
        // one has its top bit clear, e.g. BF 81 01 gives 0xBF8101.
        if ((tag & 0x1f) == 0x1f) {
            do {
                if (p >= end) {
                    throw new DecodeException("Incomplete ASN.1 tag.");
                }
                tag = (tag << 8) | (src[p] & 0xff);
            } while ((src[p++] & 0x80) != 0);
        }
        if (p >= end) {
            throw new DecodeException("Incomplete ASN.1 length.");
        }
        int l = src[p++] & 0xff;
        // Long form allows only one to four length octets; e.g. 82 01 00 gives n = 2 and v =
        // 0x0100 = 256. 0x80, the indefinite form, and 0x85 and above fall to the next branch and
        // are rejected.
        if (l > 0x80 && l <= 0x84) {
            int n = l & 0x7f;
            long v = 0;
            for (int i = 0; i < n; i++) {
                if (p >= end) {
                    throw new DecodeException("Incomplete ASN.1 length.");
                }
                v = (v << 8) | (src[p++] & 0xff);
            }
            if (v > Integer.MAX_VALUE) {
                throw new DecodeException("Incorrect ASN.1 length.");
            }
            l = (int) v;
        } else if (l >= 0x80) {
            throw new DecodeException("Incorrect ASN.1 length.");
        }
        valueStart = p;
        len = l;
        // The sum is taken as long so that a length near Integer.MAX_VALUE cannot wrap and slip
        // past the bound.
        if ((long) valueStart + len > end) {
            throw new DecodeException("Incomplete ASN.1 data.");
        }
        if (isConstructed()) {
            // Children are bounded by this element's own value end, not by the outer end, so a
            // child cannot overrun its parent; each child uses at least two octets, so the loop
            // always advances.
            for (int c = valueStart; c < valueStart + len; ) {
                DecASN1Value child = new DecASN1Value(src, c, valueStart + len, this);
                children.add(child);
                c = child.valueStart + child.len;
            }
        }
    }

    boolean isConstructed() {
        int first = tag;
        // The constructed flag is bit 0x20 of the first tag octet, so a multi-octet tag is shifted
        // down until only that octet is left.
        while (first > 0xff) {
            first >>>= 8;
        }
        return (first & 0x20) != 0;
    }

    public List getChildren() {
        return children;
    }

    public int getLen() {
        return len;
    }

    /**
     * The value octets; a BIT STRING's without its unused-bits octet.
     */
    public byte[] getV() {
        // Tag 0x03 is BIT STRING; e.g. value 07 80 returns just {0x80}. A zero-length BIT STRING
        // skips nothing and returns an empty array.
        int skip = (tag == 0x03 && len > 0) ? 1 : 0;
        byte[] b = new byte[len - skip];
        System.arraycopy(src, valueStart + skip, b, 0, b.length);
        return b;
    }

    public byte[] getTLV() {
        byte[] b = new byte[valueStart + len - start];
        System.arraycopy(src, start, b, 0, b.length);
        return b;
    }
}
