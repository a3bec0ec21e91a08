/*
 * Checked exception with the four standard Exception constructors, each passing its message and/or
 * cause straight to the superclass.
 */
package com.ec.frmw.co.screens.util;

public class SystemMessageException extends Exception {

    public SystemMessageException() {
        super();
    }

    public SystemMessageException(String message) {
        super(message);
    }

    public SystemMessageException(Throwable cause) {
        super(cause);
    }

    public SystemMessageException(String message, Throwable cause) {
        super(message, cause);
    }

}
