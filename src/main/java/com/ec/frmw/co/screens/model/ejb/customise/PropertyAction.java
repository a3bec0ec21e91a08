/*
 * Stores property override values sent in a user event document. init keeps the event XML and
 * looks up the CustomiseView. execute then walks each /data/object element whose status is create,
 * modify or remove, calling getValues to fill the shared fields and then save. The fields are
 * overwritten for each object, so getValues and save must run in pairs, in that order. save does
 * nothing here; the subclasses supply it and read the parsed values through the accessors.
 */
package com.ec.frmw.co.screens.model.ejb.customise;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Base business action for storing property override values.
 */
public class PropertyAction extends AbstractBusinessAction {

	private Document eventDoc;
	private String stateId;
    
    //Property BO
	private String key;
    /**
     * dayTime, role_user_id, userType, numberValue and date are never set in this class; they are
     * set and read only through the accessors.
     */
    private String dayTime;
    private String role_user_id;
    private String userType;
    private String value = "";
    
    /**
     * The object id which selects the property from the list.
     * Its parts are separated by ":idsep:".
     */
    private String objectId;
    
    /**
     * The objectId string split into its parts.
     * objectIds[0] contains the key, the further entries
     * are read by the subclasses.
     */
    private String[] objectIds;
    
    private String name;
    private String user;
    
    private String versionType;
    private Double numberValue;
    private Date date;
    private List properties;
    
    private CustomiseView view;
    /**
     * Looked up by key in getValues; if the lookup fails, the property found for an earlier object
     * is kept.
     */
    private CustomiseProperty custProperty;

    
   
	public void init(UserEvent event) throws UnableToMakeBusinessAction{
		super.init(event);
		this.eventDoc = event.getDocument();
		try {
			getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
			// The view is needed by getValues; if the lookup fails, init throws and the action
			// cannot run.
			view = CustomiseMgr.getCustomiseView();
		} catch (IOException e) {
			throw new UnableToMakeBusinessAction("Error parsing document",e);
		} catch (NamingException e) {
			getLogger().error("Unable to get customise view!");
			getLogger().debug(e);
			throw new UnableToMakeBusinessAction("Unable to get customise view!", e);
		}
		
		this.setStateId(event.getStateID());
	}
	
	/**
     * Store the property overrides found in the event document
     *
     * @param cn Database connection
     * @return event object
     */
    public Object execute(Connection cn) throws BusinessActionExecuteException{
     	
        UserEventResponse response = new UserEventResponse();
        try {
            // Objects with a missing or other status are skipped without reading any values.
            Iterator it = eventDoc.selectNodes("/data/object").iterator();
            getLogger().debug("traversing property overrides to be stored");
            while (it.hasNext()){
                Element objectElement = (Element) it.next();
                //get the status of elements
                String status = objectElement.attributeValue("status"); 
                // get values and create, modify or remove
                if((status!=null) && ("create".equals(status) || "modify".equals(status) || "remove".equals(status))){
               	 // A DateModifierException raised here ends the loop, but objects saved earlier in
               	 // the loop stay saved.
               	 getValues(objectElement);
                    save(status);
                }
            }
            // Reached only when every object was processed, so status 0 means full success; the
            // catch sets 2 with the exception text.
            response.setStatusCode(0);
        } catch(DateModifierException e) {
        	response.setText(e.getMessage());			
        	response.setStatusCode(2);
        } 
      	
        return response;
    }
    
    public void getValues(Element objectElement){

        objectId = objectElement.selectSingleNode("id").getStringValue();
        // For example an id of "K:idsep:X" gives {"K", "X"}; index 0 is the key, and the
        // subclasses read the later entries.
        objectIds = objectId.split(":idsep:");
        this.key = objectIds[0];
        name = objectElement.attributeValue("name");
        try {
            setCustProperty(view.getProperty(this.key));
            setVersionType(custProperty.getVersionType());
        } catch (NamingException e) {
            getLogger().error("Error getting customise property for " + this.key);
            getLogger().debug(e);
        } catch (FinderException e) {
            getLogger().error("Error getting customise property for " + this.key);
            getLogger().debug(e);
        }
        properties = objectElement.selectNodes("property");
        // GROUP_MODEL and NAV_MODEL both build a colon-joined id list, CLASS takes NAV_OBJECT_ID,
        // and any other name takes VALUE plus an optional date modifier.
        if("GROUP_MODEL".equals(name)) {
            value = getNavModelValue();
        } else if("NAV_MODEL".equals(name)) {
            value = getNavModelValue();
        } else if("CLASS".equals(name)) {
            value = getPropertyValue(properties, "NAV_OBJECT_ID");
        } else {
            value = getPropertyValue(properties, "VALUE");
            String dateModifier = getPropertyValue(properties, "DATE_MODIFIER");
            if((dateModifier != null) && dateModifier.length()>0){
            	if(!isValidDateModifier(dateModifier)){
            		throw new DateModifierException("Date modifier must be numeric or empty.");
            	}	
            	// For example VALUE "v", DATE_MODIFIER "-3" and MODIFIER_TYPE "T" give "v:-3:T". A
            	// modifier without a type is rejected.
            	value = value + ":" + dateModifier;
            	String modifierType = getPropertyValue(properties, "MODIFIER_TYPE");
            	if((modifierType != null) && modifierType.length()>0) {
            		value = value + ":" + modifierType;
            	}else{
            		throw new DateModifierException("Please select a date modifier type.");
            	}
            }
        }
        getLogger().debug("Have found the following values:\n "+
                "key["+this.key+"]\n"+
                "name["+name+"]\n"+
                "versionType["+versionType+"]\n"+
                "value["+this.value+
                "");
    }

    /**
     * Whitespace is removed before parsing, so " 1 5" is read as 15 and accepted. Whitespace only
     * becomes "", which BigDecimal rejects, so it returns false.
     */
    private boolean isValidDateModifier(String dateModifier){
    	try {
			new BigDecimal(dateModifier.replaceAll("\\s", ""));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
    }
    
   /**
    * Returns the datavalue of the first property with a matching name, or null if there is none.
    */
   private String getPropertyValue(List<Element> properties, String propertyName){
	   for(Element property : properties) {
		   String name = property.attributeValue("name");
		   if(propertyName.equals(name)){
			   return property.attributeValue("datavalue");
		   }
	   }
	   return null;
   }
   
	/**
	 * Return colon separated string of the OBJECT_ID property values, ordered by their position suffix.
	 */
	private String getNavModelValue() {
		
		// Keys are the position suffixes as strings, so a repeated position keeps only the last
		// value.
		HashMap ids = new HashMap();
		
		Iterator it = properties.iterator();
		
		while (it.hasNext()) {
			Element property = (Element) it.next();
			String n = property.attributeValue("name");
			
			if (n.startsWith("OBJECT_ID")) {
				// The text after the last 'D' is the position, so "OBJECT_ID2" gives "2".
				String pos = n.substring(n.lastIndexOf("D")+1, n.length()); 
				ids.put(pos, property.attributeValue("datavalue")); 
			}
		}
		
		if (getLogger().isDebugEnabled()) getLogger().debug("List of ids: " + ids);
		
		String val = null;
		
		// Positions are read from 1 up to the number of entries, so they must run 1..n without
		// gaps. With no OBJECT_ID properties the loop does not run and null is returned.
		for (int i=1; i<=ids.size(); i++) {
			String id = (String) ids.get("" + i);
			
			if (val != null)
				val = val + ":";
			else
				val = "";
			
			// For example positions 1→"a" and 2→"b" give "a:b". The first pass sets val to "" so
			// that no colon comes first.
			val = val + id;
		}
		
		return val;
	}
	
	/**
	 * Called by execute right after getValues for each object, with that object's status string.
	 */
	public void save(String status){
		// Overridden by subclasses
	}
	
	/**
	 * Unchecked, so it can leave getValues, which declares no exceptions, and reach the catch in
	 * execute.
	 */
	public static class DateModifierException extends RuntimeException {
		private static final long serialVersionUID = 4924363379232107567L;

		public DateModifierException(String message){
			super(message);
		}
	}	

	public String getStateId() {
        return stateId;
    }
	
    public void setStateId(String stateId) {
        this.stateId = stateId;
    }
    
    public String getDayTime() {
        return dayTime;
    }
    
    public void setDayTime(String dayTime) {
        this.dayTime = dayTime;
    }
    
    public String getUserType() {
        return userType;
    }
    
    public void setUserType(String userType) {
        this.userType = userType;
    }


    public String getObjectId() {
        return objectId;
    }


    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }


    public String[] getObjectIds() {
        return objectIds;
    }


    public void setObjectIds(String[] objectIds) {
        this.objectIds = objectIds;
    }


    public String getVersionType() {
        return versionType;
    }


    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }


    public Double getNumberValue() {
        return numberValue;
    }


    public void setNumberValue(Double numberValue) {
        this.numberValue = numberValue;
    }


    public Date getDate() {
        return date;
    }


    public void setDate(Date date) {
        this.date = date;
    }


    public CustomiseProperty getCustProperty() {
        return custProperty;
    }


    public void setCustProperty(CustomiseProperty custProperty) {
        this.custProperty = custProperty;
    }


    public String getKey() {
        return key;
    }


    public void setKey(String key) {
        this.key = key;
    }


    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    public String getRoleUserId() {
        return role_user_id;
    }


    public void setRoleUserId(String role_user_id) {
        this.role_user_id = role_user_id;
    }

    public List getProperties() {
        return properties;
    }


    public void setProperties(List properties) {
        this.properties = properties;
    }


    public CustomiseView getView() {
        return view;
    }


    public void setView(CustomiseView view) {
        this.view = view;
    }

}
