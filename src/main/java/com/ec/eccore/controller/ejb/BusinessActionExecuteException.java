/*
 * Checked exception thrown by BusinessAction.execute when a step fails while it runs.
 */
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends Exception {

    public BusinessActionExecuteException(String message) {
        super(message);
    }

    public BusinessActionExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
