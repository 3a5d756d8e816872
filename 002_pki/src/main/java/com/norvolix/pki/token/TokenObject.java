/*
 * Base record for an object on the token: a long handle, id and label bytes, and a private flag.
 * Arrays are kept and returned by reference, and only isPrivate has no setter.
 */
package com.norvolix.pki.token;

public class TokenObject implements AresTokenContentObject {

    /**
     * Package-private so subclasses such as PrivateKey read them directly.
     */
    byte[] id, label;
    long handler;
    boolean isPrivate;

    public TokenObject(long handler, byte[] id, byte[] label, boolean isPrivate) {
        this.handler = handler;
        this.id = id;
        this.label = label;
        this.isPrivate = isPrivate;
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getLabel() {
        return label;
    }

    public long getHandler() {
        return handler;
    }

    public void setHandler(long handler) {
        this.handler = handler;
    }

    public void setLabel(byte[] label) {
        this.label = label;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
