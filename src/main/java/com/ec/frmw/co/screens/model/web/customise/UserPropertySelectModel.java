package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotAUserTypeException;
import com.ec.eccore.view.web.ViewEventException;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class represents a <code>PropertySelectModel</code> for a UserType.
 */
public class UserPropertySelectModel extends PropertySelectModel implements
		DocumentModel {
	/** log4j logger */
	private static final Logger log = Logger
			.getLogger(UserPropertySelectModel.class);


	/**
	 * The superclass must build the document first, because addId needs the /data/object element
	 * to exist already.
	 */
	public Document toDocument() throws ViewEventException {
		Document doc = super.toDocument();
		//add the id
		this.addId(doc);
		//set the value editable (only for other than default)
		super.setViewEditable(this.getProtectionOnDefaultValue(),doc);
		return doc;
	}

	/**
	 * Returns the text "false" only for the role or user id EC_Default; any other id, null
	 * included, gives "true".
	 */
	private String getProtectionOnDefaultValue() {
		String returnValue = "true";
		log.debug("The role or user id is "+this.getRoleUserId() + " the default id is "+"EC_Default");
		if ("EC_Default".equals(this.getRoleUserId())) {
			returnValue = "false";
		}
		log.debug("getProtectionOnDefaultValue returns "+returnValue);
		return returnValue;
	}

	//This method will add the id to the document
	private void addId(Document doc) {
		//find the object element
		Element objectElement = (Element) doc.selectSingleNode("/data/object");
		//create an id that is put into the element
		String id = this.getFullKey();
		//Add the role user id if available

		if (!"".equals(this.getRoleUserId()) && this.getRoleUserId() != null) {
			// Each part is appended only when non-null and non-empty. For example, key A, id U1
			// and type T give A:idsep:U1:idsep:T, while a missing id gives A:idsep:T.
			id = id + ":idsep:"+this.getRoleUserId();
		}

		if (!"".equals(this.getUserType()) && this.getUserType() != null) {
			id = id + ":idsep:"+this.getUserType();
		}

		//add the object to the main document
		objectElement.add(super.createObjectIdElement(id));
	}

	//get the parameters from the view event and save them, since they are reused later
	@SuppressWarnings("unchecked")
	public void getArguments(ViewEvent viewEvent) throws WebModelInitException {
		// Argument names match case-insensitively and names not listed are ignored. When a name
		// repeats, the last one read wins.
		Iterator i = this.getConfiguration().elementIterator("arg");
		Element param;
		while (i.hasNext()) {
			param = (Element) i.next();
			//find the version type
			if ("TYPE".equalsIgnoreCase(param.attributeValue("name"))) {
				this.setVersionType((String)
								this.getXmlResolveArgs().resolveArgumentValue(
												param, viewEvent));
				log.debug("Found parameter versionType: "
						+ this.getVersionType());

				continue;
			}

			//find the full key
			if ("KEY".equalsIgnoreCase(param.attributeValue("name"))) {
				this.setFullKey((String) this.getXmlResolveArgs()
						.resolveArgumentValue(param, viewEvent));
				log.debug("Have found fullKey argument "+this.getFullKey());
				continue;
			}
			//find the role or user id
			if ("ID".equalsIgnoreCase(param.attributeValue("name"))) {
				this.setRoleUserId((String) this.getXmlResolveArgs()
						.resolveArgumentValue(param, viewEvent));
				log.debug("Have found id argument "+this.getRoleUserId());
				continue;
			}
			//find the user type
			if ("USERTYPE".equalsIgnoreCase(param.attributeValue("name"))) {
				this.setUserType((String) this.getXmlResolveArgs()
						.resolveArgumentValue(param, viewEvent));
				log.debug("Have found user type argument "+this.getUserType());
			}
		}
		// A NamingException from the lookup is logged and rethrown as WebModelInitException.
		this.setScreenUrl(viewEvent.getViewID());
		try {
			this.setView(CustomiseMgr.getCustomiseView());
		}
		catch (NamingException e1) {
			log.error(e1);
			throw new WebModelInitException("Problem getting customiseView", e1);
		}
	}
	//get the property to the object
	public void getPropertyAttributes() throws FinderException,
			RemoteException, EJBException, NamingException, CreateException {
		this.setView(CustomiseMgr.getCustomiseView());
		// The property must be loaded first, because the value set, data value and data type all
		// read from it.
		this.setProperty(this.getView().getProperty(this.getFullKey()));
		this.setValueSet(this.getProperty().getValueSet());
		try {
			// When the property is not a user type, the error is only logged and the data value
			// stays as it was.
			this.setDataValue(this.getProperty().getUserValue(this.getRoleUserId()));
		} catch (PropertyIsNotAUserTypeException e) {
			log.error("Property is not a user type",e);
		}
		this.setDataType(this.getProperty().getDatatype());

		// This only ever sets haveValueSet to true; an empty or null value set leaves the earlier
		// flag unchanged.
		if (!"".equals(this.getValueSet()) && this.getValueSet() != null) {
			this.setHaveValueSet(true);
		}
	}
}
