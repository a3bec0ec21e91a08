package com.ec.frmw.co.screens.model.ejb.customise;

import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotASystemTypeException;
import com.ec.eccore.util.date.DateHelper;

import java.text.ParseException;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Set the business action for manipulation of system property overrides.
 */
public class SystemPropertyAction extends PropertyAction implements BusinessAction {

	/**
	 * Extract values from the event document and place them in the class members
	 * @param objectElement
	 */
	public void getValues(Element objectElement){
		super.getValues(objectElement);

        if(getObjectIds().length>1){
            setDayTime(getObjectIds()[1]);
            getLogger().debug("Found dayTime "+getDayTime()+" about to modify property detail value");
        }
        else{
       	 getLogger().debug("No daytime awailable from id probably inserting one");
        }
        // get property elements
        Iterator prop_it = getProperties().iterator();
        //check for each predefined properties and set the corresponding value to their class members
        while(prop_it.hasNext()){
            Element property = (Element) prop_it.next();
            String name = property.attributeValue("name");
            if("DAYTIME".equals(name)){ 
            	this.setDayTime(property.attributeValue("datavalue"));
            	break;
            }	            	
		}
        //transform property value from string to java.sql.Date
        try {
        	setDate(DateHelper.toDate(getDayTime()));
		} catch (ParseException e) {
			getLogger().error("Could not transform date "+getDayTime()+" to java.sql.Date object");
			getLogger().debug(e);
		}

        getLogger().debug("We are saving a system property. Have found the following additional values:\n "+
                " dayTime["+getDayTime()+"]"+
                "");
    }
    
    /**
     * save the property override according to the status (create, modify or remove)
     */
	public void save(String status){
		super.save(status);
		try {
			//if we create or modify a property value then set the property value
			if ("create".equals(status) || "modify".equals(status)) {
				getLogger().debug("Added or modified property override value "+getValue()+" for customis property with key " + getKey() + " at date " + getDayTime());
				//If property is a number convert string to number
				if("number".equals(getCustProperty().getDatatype().toLowerCase())) {
				    if(!"".equals(getValue()) && getValue()!=null){
				    	getCustProperty().setValue(getDate(), Double.valueOf(getValue()));
				    }
				    else{	
				    	getCustProperty().setValue(getDate(), getNumberValue());
				    }
				} else {
					getCustProperty().setValue(getDate(), getValue());
				}
			} else if("remove".equals(status)) {
				getLogger().debug("Removing property override value for property with key " + getKey() + " at date " + getDayTime());
				getCustProperty().removeValue(getDate());
			}
		} catch (PropertyIsNotASystemTypeException e){
			getLogger().error("Save property failed", e);
		} catch (NumberFormatException e1){
			getLogger().error("Save property failed", e1);
		}
	}
   
}
