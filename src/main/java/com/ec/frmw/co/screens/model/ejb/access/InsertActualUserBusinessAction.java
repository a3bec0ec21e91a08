/*
 * Checks and prepares user records before they are saved. Each object whose status is set and not
 * unchanged has its password checked against USER_AUTOLOGIN_IND. A clear password is replaced in
 * the document by its hash. The whole document is then tagged with the state id from init and
 * saved through the DAO on the caller's connection. A failed check returns status 2 at once, so
 * nothing is saved. DAO and hashing errors also give status 2, while failure to get the DAO is
 * thrown.
 */
package com.ec.frmw.co.screens.model.ejb.access;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.security.loginmodule.ECDatabaseServerLoginModule;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.List;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class InsertActualUserBusinessAction extends AbstractBusinessAction {
	
	private Document eventDoc;
	private String stateId;
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		
		try {
			DAO dao = DAOUtil.getDAO();

			List<Element> objects = eventDoc.selectNodes("/data/object");
			
			for(Element element : objects) {
				String status = element.attributeValue("status");
				// Objects with no status attribute or marked unchanged are neither checked nor
				// hashed.
				if (status == null || "unchanged".equalsIgnoreCase(status))
					continue;			
				String userID = "";
				// A missing flag counts as "N", which makes a password required.
				String user_Autologin_Ind = "N";
				String clearPassword = "";
				Element userIdElement  = (Element)element.selectSingleNode("property[@name='USER_ID']");	
				Element passwordElement = (Element)element.selectSingleNode("property[@name='PASSWORD_LOGIN']");
				Element user_autologin_element = (Element) element.selectSingleNode("property[@name='USER_AUTOLOGIN_IND']");
				
				if (userIdElement != null)
					userID = userIdElement.attributeValue("datavalue");	
				if (user_autologin_element != null) {
					user_Autologin_Ind = user_autologin_element.attributeValue("datavalue");
					// An empty or absent datavalue also falls back to "N".
					user_Autologin_Ind = user_Autologin_Ind != null && user_Autologin_Ind.length() != 0 ? user_Autologin_Ind : "N";
				}
				if(passwordElement != null) {
					clearPassword = passwordElement.attributeValue("datavalue");
					clearPassword = clearPassword != null ? clearPassword : "";
				}

				// The comparison ignores case. Example: flag "N" with an empty password gives
				// status 2; flag "Y" with an empty password passes with no change.
				if ("N".equalsIgnoreCase(user_Autologin_Ind)) {
					if (clearPassword.length() == 0) {
						getLogger().warn("Failed update ");
						response.setStatusCode(2);
						response.setText("Password or SSO required");
						return response;
					}
					// clearPassword can only be non-empty when passwordElement was found, so the
					// next line always has an element. The hash uses the USER_ID, or "" if the
					// object has none.
					String hashedPassword = ECDatabaseServerLoginModule.encryptPassword(userID, clearPassword);
					// Overwrites the clear text in the event document, so the saved document holds
					// only the hash.
					passwordElement.addAttribute("datavalue",hashedPassword);		
				}
				else {
					if (clearPassword.length() != 0) {
						getLogger().warn("Failed update ");
						response.setStatusCode(2);
						response.setText("Password must be empty when SSO is selected");
						return response;
					}
					else {
						getLogger().debug("USER_AUTOLOGIN_IND for userID : " + userID + " is true. Not updating password");
					}

				}
			}
			
			XMLFormatHelper helper = new XMLFormatHelper(eventDoc);
			// The state id is added once for the whole document before it is saved.
			helper.addFunctionalObject(stateId);
			
			dao.changeObjects(helper.getDocument(), conn);				
			
			response.setStatusCode(0);
		} catch (NamingException ne) {
			getLogger().fatal("Failed to get DAO", ne);
			throw new BusinessActionExecuteException("Failed to get DAO", ne);
			
		} catch (DAOException | NoSuchAlgorithmException de) {
			getLogger().warn("Failed update ", de);
			response.setStatusCode(2);
			response.setText(de.getMessage());
		}  
	
		return response;
	}
	
	@Override
	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
		this.eventDoc = userEvent.getDocument();
		
		if (getLogger().isDebugEnabled()) {
			try {
				getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
			} catch (IOException e) {
				throw new UnableToMakeBusinessAction("Error parsing document", e);
			}
		}			
		stateId = userEvent.getStateID();
		
	}

}
