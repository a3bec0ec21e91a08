package com.ec.frmw.co.screens.model.ejb.customise;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business action creating preference properties.
 */
public class CreatePreferenceAction extends AbstractBusinessAction  {

	/**
	 * User event xml document
	 */
	private Document eventDoc;

	/**
	 * State id
	 */
	private String stateId;

	/**
	 * Key value containing the path and name of the property
	 */
	private String key;

	/**
	 * Human readable label of property
	 */
	private String label;

	/**
	 * Version type of property
	 */
	private String versionType;

	/**
	 * Type of data
	 */
	private String dataType;
	
	/**
	 * Node category
	 */
	private String category;
	
	/**
	 * Values for enumerated list
	 */
	private String valueSet = "";
	
	/**
	 * Default value of property
	 */
	private String defaultValue = "";
	
	/**
	 * Description of property
	 */
	private String description;
	
	/**
	 * Customise Entity bean view instance
	 */
	private CustomiseView view;

	/**
	 * Reads the event document and looks up the customise view
	 */
	public void init(UserEvent event) throws UnableToMakeBusinessAction{
		super.init(event);
		this.eventDoc = event.getDocument();
		try {
			getLogger().debug("UserEvent xml = " + XMLFormatHelper.toXml(eventDoc));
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
     * Select each property to create and its value from the userevent 
     * extraxt the values and call the save method
     *
     * @param cn Database connection
     * @return event object
     */
    public Object execute(Connection cn) throws BusinessActionExecuteException{
     	
        UserEventResponse response = new UserEventResponse();
       	
        Iterator it = null;
    	
            it = eventDoc.selectNodes("/data/object").iterator();
    	getLogger().debug("traversing property overrides to be stored");
    	response.setStatusCode(0);
    	while (it.hasNext()){
            try {
        	Element objectElement = (Element) it.next();	 	
        	//get the status of elements
                String status = objectElement.attributeValue("status"); 
                // get values and create or modify
                if((status!=null) && ("create".equals(status) || "modify".equals(status))){
                	getValues(objectElement);
                    save(status);
                }
            } catch (RemoteException e) {
                response.setStatusCode(2);
                response.setText(e.getMessage());			
                getLogger().error(e);
            } catch(CreateException e1){
        	   response.setStatusCode(2);
        	   response.setText(e1.getMessage());	
                   getLogger().error(e1);
            }
    	}
      	
        return response;
    }

    /**
     * Extract values from the event document and place them in the class members
     *
     * @param objectElement
     */
    public void getValues(Element objectElement){
    	// get property elements
        List properties = objectElement.selectNodes("property");
        Iterator prop_it = properties.iterator();
        //check for each predefined properties and set the corresponding value to their class members
        while(prop_it.hasNext()){
            Element property = (Element) prop_it.next();
            String name = property.attributeValue("name");
            if("KEY".equals(name)) 
            	this.key = property.attributeValue("datavalue");
            else if("LABEL".equals(name))
            	this.label = property.attributeValue("datavalue");
            else if("VERSION_TYPE".equals(name))
            	this.versionType = property.attributeValue("datavalue");	
            else if("DATA_TYPE".equals(name))
            	this.dataType = property.attributeValue("datavalue");
            else if("CATEGORY".equals(name))
            	this.category = property.attributeValue("datavalue");
            else if("DEFAULT_VALUE".equals(name))
            	this.defaultValue = property.attributeValue("datavalue");
            else if("VALUE_SET".equals(name))
            	this.valueSet = property.attributeValue("datavalue");
            else if("DESCRIPTION".equals(name))
            	this.description = property.attributeValue("datavalue");
		}
        getLogger().debug("Have found the following values:\n "+
				   "key["+this.key+"]\n"+
				   "label["+this.label+"]\n"+
				   "versionType["+this.versionType+"]\n"+
				   "dataType["+this.dataType+"]\n"+
				   "category["+this.category+"]\n"+
				   "defaultVaalue["+this.defaultValue+"]\n"+
				   "valueSet["+this.valueSet+"\n"+
				   "description["+this.description+"]"+
				   "");
    }
    
    /**
	 * Create a new property preference object in the database
	 * 
	 * @throws RemoteException
	 * @throws CreateException
	 */
	public void save(String status) throws RemoteException,CreateException {
		getLogger().debug("About to create preference preperty");
		view.createProperty(key, label, versionType, dataType, category, defaultValue, valueSet, description);
	}
 	
	public String getStateId() {
        return stateId;
    }
	
    public void setStateId(String stateId) {
        this.stateId = stateId;
    }
}
