/*
 * Checked exception declared by BusinessAction.init when an action cannot be initialised from its
 * user event.
 */
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception {

    public UnableToMakeBusinessAction(String message) {
        super(message);
    }

    public UnableToMakeBusinessAction(String message, Throwable cause) {
        super(message, cause);
    }
}
