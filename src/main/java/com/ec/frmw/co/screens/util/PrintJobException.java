package com.ec.frmw.co.screens.util;

/**
 * A print job that could not be sent; the constructors pass straight to Exception.
 */
public class PrintJobException extends Exception {

    public PrintJobException(String message) {
        super(message);
    }

    public PrintJobException(String message, Throwable cause) {
        super(message, cause);
    }

}
