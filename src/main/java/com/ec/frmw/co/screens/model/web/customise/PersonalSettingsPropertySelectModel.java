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

public class PersonalSettingsPropertySelectModel extends PropertySelectModel implements DocumentModel{
    private static final Logger log = Logger.getLogger(PersonalSettingsPropertySelectModel.class);
  
    /**
     * The id is added before the editable flag is applied, and both act on the document the
     * superclass produced.
     */
    public Document toDocument() throws ViewEventException {
        Document doc = super.toDocument();
        addId(doc);
        super.setViewEditable(getProtectionOnDefaultValue(), doc);
        return doc;
    }
    

    /**
     * Produces the flag passed to setViewEditable: "false" when the id is EC_Default or the user
     * type is ROLE, otherwise "true". For example, USERTYPE ROLE with ID admin gives "false", and
     * USERTYPE USER with ID u1 gives "true".
     */
    private String getProtectionOnDefaultValue() {
        String returnValue = "true";
        if( "EC_Default".equals(getRoleUserId()) || "ROLE".equals(getUserType())){
            returnValue = "false";
        }
        log.debug("getProtectionOnDefaultValue returns " + returnValue);
        return returnValue;
    }


    /**
     * The inherited document must contain a /data/object element, because the id element is added
     * to the first match.
     */
    private void addId(Document doc) {
        Element objectElement = (Element) doc.selectSingleNode("/data/object");
        // Composite id: the full key, then ":idsep:" and the id, then ":idsep:" and the user type,
        // each part skipped when null or empty. For example, key a.b, id u1 and type USER give
        // "a.b:idsep:u1:idsep:USER"; with an empty id the result is "a.b:idsep:USER".
        String id = getFullKey();
        if(!"".equals(getRoleUserId()) && getRoleUserId() != null){
            id += ":idsep:" + getRoleUserId();
        }
        if(!"".equals(getUserType()) && getUserType() != null){
            id += ":idsep:" + getUserType();
        }
        objectElement.add(super.createObjectIdElement(id));        
    }
    
    /**
     * Argument names match case-insensitively; unknown names are ignored, and a repeated name
     * overwrites the earlier value.
     */
    public void getArguments(ViewEvent viewEvent) throws WebModelInitException{
        Iterator i = getConfiguration().elementIterator( "arg" );
        while (i.hasNext()) {
             Element param = (Element) i.next();
             if ("TYPE".equalsIgnoreCase(param.attributeValue("name"))){
                 setVersionType((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
                 log.debug("Found parameter versionType: "+ getVersionType());
             } else if("KEY".equalsIgnoreCase(param.attributeValue("name"))){
                 setFullKey((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
                 log.debug("Have found fullKey argument " + getFullKey());
             }else  if("ID".equalsIgnoreCase(param.attributeValue("name"))){
                 setRoleUserId((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
                 log.debug("Have found id argument " + getRoleUserId());
             }
             else  if("USERTYPE".equalsIgnoreCase(param.attributeValue("name"))){
                 setUserType((String) getXmlResolveArgs().resolveArgumentValue(param, viewEvent));
                 log.debug("Have found user type argument " + getUserType());
             }
        }
        setScreenUrl(viewEvent.getViewID());
        try {
            // A naming failure while looking up the view is rethrown as WebModelInitException,
            // with the cause chained.
            setView(CustomiseMgr.getCustomiseView());
        } catch (NamingException e1) {
            log.error("Problem getting customiseView", e1);
            throw new WebModelInitException("Problem getting customiseView", e1);
        }
    }
    
    /**
     * Looks up the view again, then reads the property by full key, its value set, the value
     * stored for the role or user id, and its data type.
     */
    public void getPropertyAttributes() throws FinderException, RemoteException, EJBException, NamingException, CreateException {
        setView(CustomiseMgr.getCustomiseView());
        setProperty(getView().getProperty(getFullKey()));
        setValueSet(getProperty().getValueSet());
        try {
            setDataValue(getProperty().getUserValue(getRoleUserId()));
        } catch (PropertyIsNotAUserTypeException e) {
            log.error("Property is not a user type", e);
        }
        setDataType(getProperty().getDatatype());
        // haveValueSet is only ever set to true here, and only when the value set is non-null and
        // not the empty string.
        if(!"".equals(getValueSet()) && getValueSet() != null){
            setHaveValueSet(true);
        } 
    }
}
