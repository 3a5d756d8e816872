/*
 * Certificate object on the token; its key id is its own id, so getKeyID and getId return the same
 * array.
 */
package com.norvolix.pki.token;

public class TokenCertificate extends TokenObject {

    public byte[] getKeyID() {
        return getId();
    }

    public TokenCertificate(long handler, byte[] id, byte[] label) {
        super(handler, id, label, false);
    }

    public TokenCertificate(long handler, byte[] id, byte[] label, boolean isPrivate) {
        super(handler, id, label, isPrivate);
    }
}
