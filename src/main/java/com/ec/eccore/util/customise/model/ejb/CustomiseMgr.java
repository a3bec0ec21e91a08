package com.ec.eccore.util.customise.model.ejb;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up the customise view that the start binds in JNDI.
 */
public class CustomiseMgr {

    public static final String JNDI_NAME = "CustomiseView";

    public static CustomiseView getCustomiseView() throws NamingException {
        return InitialContext.doLookup(JNDI_NAME);
    }
}
