package com.ec.eccore.util.customise.model.ejb;

/**
 * Thrown when a dated system value is set on a property whose version type is not SYSTEM.
 */
public class PropertyIsNotASystemTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyIsNotASystemTypeException(String message) {
        super(message);
    }
}
