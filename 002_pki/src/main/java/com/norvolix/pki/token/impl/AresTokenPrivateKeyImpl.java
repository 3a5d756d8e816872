/*
 * Subclass of PrivateKey that adds nothing and passes both constructor forms straight through to
 * the base class.
 */
package com.norvolix.pki.token.impl;

import com.norvolix.pki.token.PrivateKey;

public class AresTokenPrivateKeyImpl extends PrivateKey {
	public AresTokenPrivateKeyImpl(long handler, byte[] id, byte[] label,
			boolean isPrivate, boolean isToken, boolean isSensitive) {
		super(handler, id, label, isPrivate, isToken, isSensitive);
	}

	public AresTokenPrivateKeyImpl(long handler, byte[] id, byte[] label) {
		super(handler, id, label);
	}
}
