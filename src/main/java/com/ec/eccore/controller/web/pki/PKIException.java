package com.ec.eccore.controller.web.pki;

/**
 * A signed document that cannot be read or checked.
 */
public class PKIException extends Exception {

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
