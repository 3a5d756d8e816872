/*
 * Holds a DSA public key as raw byte arrays for p, q, g and y, and converts them to BigInteger
 * each time they are read. getPublicKey in the certificate class builds it from decoded
 * certificate fields.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.util.Hex;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {
    /**
     * The arrays are kept by reference without copying, and each is read as big-endian two's
     * complement. A value whose top bit is set therefore needs a leading zero byte to stay
     * positive.
     */
    byte[] p;
    byte[] q;
    byte[] g;
    byte[] y;
    public DSAPublicKey(byte[] p,byte[] q, byte[] g, byte[] y){
        this.p = p;
        this.q = q;
        this.g = g;
        this.y = y;
    }
    public BigInteger getY() {
        return new BigInteger(y);
    }
    public DSAParams getParams() {
        // Builds a fresh DSAParameterSpec on every call.
        return new DSAParameterSpec(new BigInteger(p),new BigInteger(q),new BigInteger(g));
    }
    public String getAlgorithm() {
        return "DSA";
    }
    public String getFormat() {
        throw new UnsupportedOperationException("Method " +
                                                "getFormat() not yet implemented.");
    }
    public byte[] getEncoded() {
        throw new UnsupportedOperationException("Method " +
                                                "getEncoded() not yet implemented.");
    }
    /**
     * Prints each component as hexadecimal, each one indented on its own line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Ares uPKI DSA Public Key").append("\n")
        .append("  p:\n").append("    ").append(Hex.encode(p)).append("\n")
        .append("  q:\n").append("    ").append(Hex.encode(q)).append("\n")
        .append("  g:\n").append("    ").append(Hex.encode(g)).append("\n")
        .append("  y:\n").append("    ").append(Hex.encode(y));
        return sb.toString();
    }
}
