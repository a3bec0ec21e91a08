/*
 * Checked exception for a failed document transformation, with an optional cause.
 */
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {

    public TransformerException(String message) {
        super(message);
    }

    public TransformerException(String message, Throwable cause) {
        super(message, cause);
    }
}
