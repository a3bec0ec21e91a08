/*
 * Builds the XML table of one user property's values for the logged-in user: a VALUES class header
 * with six string columns, followed by object rows. In normal mode the first row holds the
 * inherited value, taken from the fallback role when the property has one and otherwise from the
 * property default under getUserDefaultId. A second row holds the user's own override when one
 * exists. In insert-renderer mode the only possible row is an empty USER row. init must run before
 * buildXml, because both modes look up the user id that init stores.
 */
package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.PropertyIsNotAUserTypeException;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.view.web.ViewEventException;

import java.rmi.RemoteException;
import java.security.Principal;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PersonalSettingsHistoryModel extends UserPropertyHistoryModel  implements DocumentModel {
    private static final Logger log = Logger.getLogger(PersonalSettingsHistoryModel.class);

    /**
     * User id taken from the request principal in init; it stays null when the event carried no
     * principal and is then passed unchanged to the override lookup and the row builders.
     */
    private Object user;
   
    
    /**
     * Runs the inherited initialisation first, then maps the principal name to a user id through
     * the session context.
     */
    public void init(ViewEvent viewEvent) throws WebModelInitException{
        super.init(viewEvent);
        Principal principal = viewEvent.getUserPrincipal();
        if (principal != null) {
            user = ECSessionContext.getUserId(principal.getName());
        }
    }
    
    public String toXml() throws ViewEventException {
        return toDocument().asXML();
    }
    
    public Document  buildXml() throws RemoteException{
        log.debug("About to build xml doc...");
        
        Element data = DocumentHelper.createElement("data");
        Element classElement = DocumentHelper.createElement("class");
        classElement.addAttribute("name", "VALUES");
        data.add(classElement);

        classElement.add(createClassPropertyElement("USERTYPE", "STRING", "Type"));
        classElement.add(createClassPropertyElement("USERTYPE_ID", "STRING", "Type Id"));
        classElement.add(createClassPropertyElement("ID", "STRING", "Id"));
        classElement.add(createClassPropertyElement("VALUE", "STRING", "Value"));
        classElement.add(createClassPropertyElement("VALUE_PRES", "STRING", "Value")); 
        classElement.add(createClassPropertyElement("KEY", "STRING", "Property")); 

        
        // Normal mode lists the existing values, while insert mode only offers a blank row for a
        // new user value.
        if(!isInsertRenderer()){
            //The values for the first row
            try {
                Object value = getProperty().getDefaultValue();
                Object presValue = getProperty().getDefaultValuePresentation();
                Object fallBackItem = getProperty().getFallBackRole();

                
                // The type starts as USER and becomes ROLE when the property names a fallback
                // role; value and presentation are then read for that role. For example, fallback
                // role R1 gives a row with type ROLE, id R1 and the value getUserValue("R1").
                String type = "USER";
                if (fallBackItem != null){
                    type = "ROLE";
                    value = getProperty().getUserValue((String) fallBackItem);
                    presValue = getProperty().getRoleValueMapPresentation().get(fallBackItem);

                }
                else{
                    // With no fallback role, the default row is keyed by the user default id,
                    // which the next line casts to String.
                    fallBackItem = getUserDefaultId();
                }
                log.debug("First row in table should contain type["+ type + "] id[" +fallBackItem+ "] value[" + value + "] presentationValue[" + presValue + "]");
                data.add(createObjectElement(type, (String) fallBackItem, value, presValue));

                //The values for the second row if overriding exists
                if(getProperty().userOverrideExistsFor(this.user)){
                    type = "USER";
                    value = getProperty().getUserValue((String) this.user);
                    presValue = getProperty().getUserValueMapPresentation().get(this.user);
                    log.debug("There is an override value awaiable for given user, the second row in the table should contain type["+ type + "] id[" +fallBackItem+ "] value[" + value + "] presentationValue[" + presValue + "]");
                    data.add(createObjectElement(type, (String) this.user, value, presValue));
                }
            }catch(PropertyIsNotAUserTypeException e){
                log.error("Property is not a user type", e);
            }
        }
        else{
            // No blank row is offered when an override already exists, so the table then contains
            // only the header.
            if(!getProperty().userOverrideExistsFor(this.user)){
                data.add(createObjectElement("USER", (String) this.user, null, null));
            } 
        }
        Document d =  DocumentHelper.createDocument(data);
        // The guard skips serialising the whole document when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("BuildXML have returned\n " + d.asXML());
        }
        return d;
    }    
}
