package com.ec.frmw.co.screens.model.ejb.customise;

import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotAUserTypeException;
import com.ec.eccore.util.session.ECSessionContext;

import java.util.Iterator;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.dom4j.Element;

/**
 * Set the business action for manipulation of user property overrides.
 */
public class UserPropertyAction extends PropertyAction implements BusinessAction{

	/**
	 * Extract values from the event document and place them in the class members
	 * @param objectElement
	 */
	public void getValues(Element objectElement){
		super.getValues(objectElement);
      
        if(getObjectIds().length>1){
            setRoleUserId(getObjectIds()[1]);
            getLogger().debug("Found role or user id "+getRoleUserId()+" about to modify property detail value");
            if(getObjectIds().length>2){
                setUserType(getObjectIds()[2]);
                getLogger().debug("Found user type "+getUserType()+" about to modify property detail value");
            }
            else{
            	 getLogger().debug("No usertype awailable from id probably inserting one");
            }
        }
        else{
       	 getLogger().debug("No role or user id awailable from id probably inserting one");
        }
        // get property elements
        Iterator prop_it = getProperties().iterator();
        //check for each predefined properties and set the corresponding value to their class members
        while(prop_it.hasNext()){
            Element property = (Element) prop_it.next();
            String name = property.attributeValue("name");
 	           	if("ID".equals(name)) 
                    this.setRoleUserId(property.attributeValue("datavalue"));
                else if("USERTYPE".equals(name))
                    setUserType(property.attributeValue("datavalue"));					
		}
        getLogger().debug("We are saving a user property. Have found the following additional values:\n "+
                " role_user_id["+getRoleUserId()+"]"+
                "\nuserType["+getUserType()+"]");
	}
	
    /**
     * save the property override according to the status (create, modify or remove)
     */
    public void save(String status){
    	super.save(status);
            try {
            	CustomiseProperty gmDefValueProp = null;
				// If we are inserting a group model type, then remove group model default values for preference
                 if(getKey().startsWith("/com/ec/eccommon/genericmodel/navigator/") && !getKey().contains("/defaultvalue/")) {
					String target = getKey().substring(getKey().lastIndexOf("/")+1, getKey().length());
					String gmDefValueKey = "/com/ec/eccommon/genericmodel/navigator/defaultvalue/groupmodel/" + target;
					gmDefValueProp = getView().getProperty(gmDefValueKey);
					if (getLogger().isDebugEnabled())
						getLogger().debug("We are inserting or removing a group model type for " + target
								+ ". Have to remove group model default values for preference with key " + gmDefValueProp.getKey());
				} else if(getKey().startsWith("/com/ec/eccore/locale/")) {
					CacheMgr.flush("TextResourceHelper::userLocaleCache", ECSessionContext.getUserId());
					if(getLogger().isDebugEnabled())
						getLogger().debug("Flushed TextResourceHelper::userLocaleCache For user : " + ECSessionContext.getUserId());
                }
                //If we create or modify a property value
                if ("create".equals(status) || "modify".equals(status)) {
                	//save property value for the role or user
                	getLogger().debug("Added or modified property override value "+getValue()+" for customis property with key " + getKey() + " for " + getUserType() + " : " + getRoleUserId() );
                	//if property type is a user type    	
                    if("USER".equals(getUserType())){
                    	//If property is a number convert string to number
                    	if("number".equals(getCustProperty().getDatatype().toLowerCase())) {
						    if(!"".equals(getValue()) && getValue()!=null){
						    	getCustProperty().setValue(getRoleUserId(), Double.valueOf(getValue()));
						    }
						    else{	
						    	getCustProperty().setValue(getRoleUserId(), getNumberValue());
						    }
						} else {
							getCustProperty().setValue(getRoleUserId(), getValue());
						}
                        // If there is a group model default value set, then set it to empty
                        if (gmDefValueProp != null) {
							Object val = gmDefValueProp.getUserValue(getRoleUserId());
							if (!"".equals(val) && val != null) {
								gmDefValueProp.setValue(getRoleUserId(), "");
							}
                        }
                    }else{
    					//If property is a number convert string to number
                    	if("number".equals(getCustProperty().getDatatype().toLowerCase())) {
						    if(!"".equals(getValue()) && getValue()!=null){
						    	getCustProperty().setValue(getRoleUserId(), Double.valueOf(getValue()), true);
						    }
						    else{	
						    	getCustProperty().setValue(getRoleUserId(), getNumberValue(), true);
						    }
						} else {
							getCustProperty().setValue(getRoleUserId(), getValue(), true);
						}
                        if (gmDefValueProp != null) {
							Object val = gmDefValueProp.getUserValue(getRoleUserId());
							if (!"".equals(val) && val != null) {
								// We are not deleting the default value for the groupModel
							}
                        }				                        
                    }
                } else if("remove".equals(status)) {
                	getLogger().debug("Removing property override value for property with key " + getKey() + " for role or user " + getRoleUserId() );
                	getCustProperty().removeValue(getRoleUserId());
					if (gmDefValueProp != null) {
						Object val = gmDefValueProp.getUserValue(getRoleUserId());
						if (!"".equals(val) && val != null) {
							gmDefValueProp.removeValue(getRoleUserId());
						}
					}
                }
            } catch (NamingException e1){
			    getLogger().error("Save property failed", e1);
    		} catch (FinderException e2){
    			getLogger().error("Save property failed", e2);
    		} catch (NumberFormatException e3){
    			getLogger().error("Save property failed", e3);
    		} catch (PropertyIsNotAUserTypeException e4){
    			getLogger().error("Save property failed", e4);
    		}
	}
}
