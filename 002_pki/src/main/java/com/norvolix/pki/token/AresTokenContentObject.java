package com.norvolix.pki.token;

/**
 * An object held on a token: its native handle, id and label.
 */
public interface AresTokenContentObject {
    public long getHandler();
    public byte[] getId();
    public byte[] getLabel();
    public boolean isPrivate();
}
