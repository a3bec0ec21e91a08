package com.ec.eccommon.dao.model.ejb.ecdb;

/**
 * A failure of the generic DAO; the message is the database's message where there is one.
 */
public class DAOException extends Exception {

    public DAOException(String message) {
        super(message);
    }

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
