package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.systemmessage.SystemMessageEJB;
import com.ec.frmw.systemmessage.SystemMessageLocal;
import com.ec.frmw.systemmessage.SystemMessagePK;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class SystemMessageRolesModel extends AbstractWebModel implements DocumentModel {

	private static final Logger log = Logger.getLogger(SystemMessageRolesModel.class);

	private ViewEvent viewEvent;
	private XMLFormatHelper systemMessageRoleXml;
	private SystemMessageLocal sm;

	@Override
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		super.init(viewEvent);
		this.viewEvent = viewEvent;
		try {
			// A failed lookup is logged and turned into WebModelInitException, leaving sm unset.
			sm = (SystemMessageLocal) InitialContext.doLookup(SystemMessageEJB.JNDI_APP_NAME);
		} catch (NamingException e) {
			log.error("Unable to lookup " + SystemMessageEJB.JNDI_APP_NAME, e);
			throw new WebModelInitException();
		}
	}

	public String toXml() throws ViewEventException {
		String xml = null;
		try {
			// Builds the document anew on each call; an IOException from serialising is wrapped as
			// ViewEventException.
			xml = XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
		return xml;
	}

	@Override
	public Document toDocument() throws ViewEventException {
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		XMLFormatHelper result = new XMLFormatHelper();

		try {

			// Get arguments
			String mId = null;
			String xmlMergeURL = null;
			Element xmlMergeArg = null;
			boolean insertRenderer = false;
			HashMap roles = null;
			// Each arg is matched by name ignoring case. Unknown names are ignored, and if a name
			// repeats, the last value wins.
			Iterator argIterator = getConfiguration().elementIterator("arg");
			while (argIterator.hasNext()) {
				Element param = (Element) argIterator.next();
				if ("MESSAGE_NO".equalsIgnoreCase(param.attributeValue("name"))) {
					mId = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
				} else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					xmlMergeArg = param;
					// The element itself is kept as well, because the merge step needs it together
					// with its resolved URL.
					xmlMergeURL = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
				} else if ("empty".equalsIgnoreCase(param.attributeValue("name"))) {
					String emptyValue = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
					// Only the text "true", in any case, turns on the blank row; anything else,
					// including null, leaves it off.
					insertRenderer = "true".equalsIgnoreCase(emptyValue);
				}
			}


			// Build classes with data based on argument
			systemMessageRoleXml = new XMLFormatHelper();

			// The document must exist before the class and the objects are added to it.
			systemMessageRoleXml.createDocument();

			Element systemMessageRoleClass = systemMessageRoleXml.createClass("SystemMessageRole");

			createSystMessClassProperties(systemMessageRoleClass);

			// A missing message number takes precedence: the document then holds the class
			// definition but no objects, even when empty is true.
			if (mId == null) {
				log.debug("Message no == null can't render any roles without reference to a system message");
			} else if (insertRenderer) {
				log.debug("Insert renderer");
				// Adds one object with blank role fields and status "create"; with mId "42" its id
				// becomes "42_@appl".
				creeateSystMessObject(mId, "", "", "", "create");
			} else {
				log.debug("Rendering roles for message with id:" + mId);

				// mId must parse as a decimal integer here.
				SystemMessagePK pk = new SystemMessagePK(Integer.valueOf(mId), ConnectionFactory.getConfigKey());
				// Only the message number from the key is passed on; the config key goes no
				// further than building pk.
				sm.findByPrimaryKey((pk).getMessageNo());

				roles = sm.getRoles();
				// Each key must contain "@appl". The part before it is the role id and the part
				// from 5 characters after its start is the application id, so "ADMIN@applEC" gives
				// ADMIN and EC; the map value is the role name.
				Iterator roles_iter = roles.keySet().iterator();
				while (roles_iter.hasNext()) {
					Object key = roles_iter.next();
					String roleAppId = (String) key;
					String roleId = roleAppId.substring(0, roleAppId.indexOf("@appl"));
					String appId = roleAppId.substring(roleAppId.indexOf("@appl") + 5);
					String roleName = (String) roles.get(key);
					log.debug("Creating object for message:" + sm.getMessageNo() + " role " + roleAppId);
					// Roles loaded from the bean are marked "unchanged".
					creeateSystMessObject(sm.getMessageNo(), roleId, appId, roleName, "unchanged");
				}
			}

			Document doc = systemMessageRoleXml.getDocument();
			result.setDocument(doc);

			// The merge runs only when an xmlMerge arg was configured, and it acts on result after
			// the role document has been set on it.
			if (xmlMergeArg != null) {
				genericUtilModel.performeXmlMerge(result, xmlMergeURL, xmlMergeArg, viewEvent);
			}
			log.debug("Document returned from SystemMessageRolemodel \n" + result.toXml());

		} catch (IOException | TransformerException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new ViewEventException(e.getMessage(), e);
		}
		return result.getDocument();

	}

	/**
	 * Declares the four string properties on the class; their names match those set on each object
	 * in creeateSystMessObject.
	 */
	private void createSystMessClassProperties(Element cl) {

		Element role_id = cl.addElement("property");
		role_id.addAttribute("name", "ROLE_ID");
		role_id.addAttribute("datatype", "STRING");
		role_id.addAttribute("viewlabel", "Role Id");

		Element role_name = cl.addElement("property");
		role_name.addAttribute("name", "ROLE_NAME");
		role_name.addAttribute("datatype", "STRING");
		role_name.addAttribute("viewlabel", "Role Name");

		Element id = cl.addElement("property");
		id.addAttribute("name", "MESSAGE_NO");
		id.addAttribute("datatype", "STRING");
		id.addAttribute("viewlabel", "Message No");

		Element app_id = cl.addElement("property");
		app_id.addAttribute("name", "APP_ID");
		app_id.addAttribute("datatype", "STRING");
		app_id.addAttribute("viewlabel", "Appliaction Id");

	}

	/**
	 * Adds one SystemMessageRole object, with the status set on the object and on each of its four
	 * properties, and datarecordstatus fixed at P.
	 */
	private void creeateSystMessObject(String mid, String rlId, String aId, String rlName, String status) {
		Element systMessRoleObject = systemMessageRoleXml.createObject("SystemMessageRole", status);

		systMessRoleObject.addAttribute("datarecordstatus", "P");

		Element msgRlId = systMessRoleObject.addElement("id");
		msgRlId.setText(mid.concat("_").concat(rlId).concat("@appl").concat(aId));

		Element roleId = systMessRoleObject.addElement("property");
		roleId.addAttribute("datavalue", rlId);
		roleId.addAttribute("name", "ROLE_ID");
		roleId.addAttribute("status", status);

		Element roleName = systMessRoleObject.addElement("property");
		roleName.addAttribute("datavalue", rlName);
		roleName.addAttribute("name", "ROLE_NAME");
		roleName.addAttribute("status", status);

		Element id = systMessRoleObject.addElement("property");
		id.addAttribute("datavalue", mid);
		id.addAttribute("name", "MESSAGE_NO");
		id.addAttribute("status", status);

		Element app_id = systMessRoleObject.addElement("property");
		app_id.addAttribute("datavalue", aId);
		app_id.addAttribute("name", "APP_ID");
		app_id.addAttribute("status", status);
	}
}
