package com.norvolix.pki.core;

import com.norvolix.pki.AresPKIException;

/**
 * Thrown when DER data is malformed or a decoded field is not of the expected form.
 */
public class DecodeException extends AresPKIException {
    public DecodeException(String message) {
        super(message);
    }
}
