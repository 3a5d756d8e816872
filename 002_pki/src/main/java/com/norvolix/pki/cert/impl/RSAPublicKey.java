/*
 * Adapts raw modulus and exponent bytes to the JDK's RSAPublicKey interface, keeping the arrays it
 * is given and converting them on each call. getFormat and getEncoded throw, so this key serves
 * only where the modulus and exponent are read.
 */
package com.norvolix.pki.cert.impl;

import com.norvolix.pki.util.Hex;

import java.math.BigInteger;

/**
 * RSA public key held as raw modulus and exponent byte arrays, stored by reference.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {
    byte[] modulus;
    byte[] exponent;
    public RSAPublicKey(byte[] modulus, byte[] exponent){
        this.modulus = modulus;
        this.exponent = exponent;
    }
    /**
     * The bytes are read as an unsigned big-endian number, so {0x80} gives 128 and {0x01, 0x00,
     * 0x01} gives 65537.
     */
    public BigInteger getModulus() {
        return new BigInteger(1, modulus);
    }
    public BigInteger getPublicExponent() {
        return new BigInteger(1, exponent);
    }
    public String getAlgorithm() {
        return "RSA";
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
     * Shows both values as hex through Hex.encode.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Ares uPKI RSA Public Key").append("\n")
        .append("  modulus:\n").append("    ").append(Hex.encode(modulus)).append("\n")
        .append("  publicExponent:\n").append("    ").append(Hex.encode(exponent));
        return sb.toString();
    }
}
