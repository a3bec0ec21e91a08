/*
 * Looks up the DAO implementation bound in JNDI under its global name, with a fresh lookup per
 * call.
 */
package com.ec.eccommon.dao.model.ejb.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Finds the DAO bound in JNDI.
 */
public final class DAOUtil {

    private DAOUtil() {
    }

    public static DAO getDAO() throws NamingException {
        return InitialContext.doLookup(DAO.JNDI_GLOBAL_NAME);
    }
}
