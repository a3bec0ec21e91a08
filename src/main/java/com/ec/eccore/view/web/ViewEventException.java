/*
 * Checked exception for a failed view event, with an optional cause.
 */
package com.ec.eccore.view.web;

public class ViewEventException extends Exception {

    public ViewEventException(String message) {
        super(message);
    }

    public ViewEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
