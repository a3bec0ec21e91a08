/*
 * Checked exception declared by AbstractWebModel.init for a model that cannot initialise from its
 * event.
 */
package com.ec.eccore.model;

public class WebModelInitException extends Exception {

    public WebModelInitException() {
    }

    public WebModelInitException(String message) {
        super(message);
    }

    public WebModelInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
