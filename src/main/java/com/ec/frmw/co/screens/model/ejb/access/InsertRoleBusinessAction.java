/*
 * Creates a role through the inherited generic DAO action. Only when that reports status 0 does it
 * read the ROLE_ID and APP_ID values from the first object of the inherited event document.
 */
package com.ec.frmw.co.screens.model.ejb.access;

import com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class InsertRoleBusinessAction extends GenericDaoBusinessAction {

	@Override
	public Object execute(Connection transConn) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();

		// The superclass result replaces the fresh response; the cast is needed because execute
		// returns Object.
		response = (UserEventResponse) super.execute(transConn);

		if (response.getStatusCode() == 0)
			connectToObjects(response, eventDoc);

		return response;
	}

	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {

		super.init(userEvent);
	}

	/**
	 * Reads the role and application ids of the created role.
	 */
	private void connectToObjects(UserEventResponse response, Document doc) {

		// Uses the relative path data/object, so only the first object is read; if there is none,
		// selectSingleNode yields null and this line throws.
		List properties = doc.selectSingleNode("data/object").selectNodes("property");

		Iterator it = properties.iterator();

		String appId = null, roleId = null;

		while (it.hasNext()) {
			Element element = (Element) it.next();

			String name = element.attributeValue("name");
			// Reads the value attribute of each property; a property without a name attribute
			// throws at the comparison below.
			String value = element.attributeValue("value");

			if (name.equals("ROLE_ID")) {
				roleId = value;

			} else if (name.equals("APP_ID")) {
				appId = value;
			}
		}
	}

}
