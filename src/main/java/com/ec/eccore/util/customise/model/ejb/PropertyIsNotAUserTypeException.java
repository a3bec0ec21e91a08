package com.ec.eccore.util.customise.model.ejb;

/**
 * Thrown when a user or role value is asked of a property whose version type is not USER.
 */
public class PropertyIsNotAUserTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyIsNotAUserTypeException(String message) {
        super(message);
    }
}
