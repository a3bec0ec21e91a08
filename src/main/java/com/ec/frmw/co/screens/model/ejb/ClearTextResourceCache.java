/*
 * Flushes the cached text resource bundle for the current locale and always returns status code 0.
 */
package com.ec.frmw.co.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;

import java.sql.Connection;

public class ClearTextResourceCache extends AbstractBusinessAction {

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		response.setStatusCode(0);
		
		// The locale string from the current text resource is used as the key, so only that
		// locale's bundle is flushed from the "TextResourceBundle::resourceBundles" cache.
		CacheMgr.flush("TextResourceBundle::resourceBundles", new TextResourceHelper().getResource().getLocale().toString());
		
		return response;
	}
}
