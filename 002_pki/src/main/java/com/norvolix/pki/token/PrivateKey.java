/*
 * Private key object on the token, adding token and sensitivity flags to the handle, id, label and
 * private flag kept by TokenObject.
 */
package com.norvolix.pki.token;

public class PrivateKey extends TokenObject {

    boolean isToken;
    boolean isSensitive;

    public PrivateKey(long handler, byte[] id, byte[] label, boolean isPrivate,
                      boolean isToken, boolean isSensitive) {
        super(handler, id, label, isPrivate);
        this.isToken = isToken;
        this.isSensitive = isSensitive;
    }

    /**
     * Sets isPrivate, isToken and isSensitive all false.
     */
    public PrivateKey(long handler, byte[] id, byte[] label) {
        super(handler, id, label, false);
        isToken = false;
        isSensitive = false;
    }

    /**
     * Bytes decode with the platform default charset, a null id or label prints empty, and the
     * flags are left out.
     */
    public String toString() {
        return "[handler=" + handler + ",id=" + ((id == null) ? "" : new String(id))
            + ",label=" + ((label == null) ? "" : new String(label)) + "]";
    }

    public boolean isIsSensitive() {
        return isSensitive;
    }

    public boolean isIsToken() {
        return isToken;
    }


}
