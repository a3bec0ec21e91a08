package com.ec.frmw.is.dc.core.exception;

/**
 * A failure in the configuration of ECIS jobs.
 */
public class ECISException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECISException(String message) {
        super(message);
    }
}
