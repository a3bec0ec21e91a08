package com.ec.frmw.co.screens.model.web.customise;

import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PropertiesModel extends AbstractWebModel  implements DocumentModel {
  
    private static final Logger log = Logger.getLogger(PropertiesModel.class);
    /**
     * Kept from init so that the merge step can resolve against the same request.
     */
    private ViewEvent viewEvent;
    private XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
    private CustomiseView view;
    private Document doc;
    private String category;
    private String type;
    private String xmlMergeURL;
    /**
     * The whole xmlMerge argument element, handed to the merge together with its resolved URL.
     */
    private Element xslt;

    public void init(ViewEvent viewEvent) throws WebModelInitException {
        Iterator i;     
        try {
            log.debug("Initializing PropertiesModel");
            this.viewEvent = viewEvent;
            this.view = CustomiseMgr.getCustomiseView();
            
            // Argument names match case-insensitively and a repeated name overwrites the earlier
            // value; category, type and the merge URL stay null when their argument is absent.
            i = getConfiguration().elementIterator( "arg" );
            while (i.hasNext()) {
                 Element param = (Element) i.next();
                 if ("CATEGORY".equalsIgnoreCase(param.attributeValue("name"))){
                     this.category = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
                 }
                 else if ("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))){
                     this.xslt = param;
                     this.xmlMergeURL = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
                 }else if ("type".equalsIgnoreCase(param.attributeValue("name"))){
                     this.type = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
                 }
            }
            log.debug("Found category: " +  this.category);
            log.debug("xmlMergeURL: " + this.xmlMergeURL);
        } catch (NamingException e) {
            log.error("Error with customise values", e);
            // Only the message reaches the caller; the original exception appears only in the log.
            throw new WebModelInitException("Error with customise values");
        } catch (EJBException e) {
            log.error("Error with customise values", e);
            throw new WebModelInitException("Error with customise values");
        }

    }
    
    public Document toDocument() throws ViewEventException {
        XMLFormatHelper result = new XMLFormatHelper();
        List<CustomiseProperty> properties;
        try {
            if(log.isDebugEnabled()){
                log.debug("Getting properties for category " + this.category );
            }
            // Created on every call, even when no merge follows.
            GenericUtilModel genericUtilModel = new GenericUtilModel();
            // The view filters by both category and type, either of which may be null if its
            // argument was missing.
            properties = view.getProperties(this.category, this.type);
            if(log.isDebugEnabled()){
                log.debug("Found " + properties.size() + "Properties");
            }
            this.doc = buildXml(properties);
            result.setDocument(this.doc);
            // The merge runs only when an xmlMerge argument was configured. The returned document
            // is whatever the helper holds afterwards, so it may differ from the doc field.
            if (this.xmlMergeURL != null) {
                genericUtilModel.performeXmlMerge(result, this.xmlMergeURL, xslt, viewEvent);
            }
        } catch (IOException e) {
            log.error("Error with customise values", e);
            throw new ViewEventException("Error with customise values");
        } catch (EJBException e) {
            log.error("Error with customise values", e);
            throw new ViewEventException("Error with customise values");
        } catch (TransformerException e) {
            log.error("Error with customise values", e);
            throw new ViewEventException("Error with customise values");
        }
        
        // Without a merge, this is the same document that buildXml produced.
        return result.getDocument();
    }

    public String toXml() throws ViewEventException {       
        return toDocument().asXML();
    }
    
    /**
     * Each property becomes an object with status "unchanged" and KEY, LABEL and DESCRIPTION
     * values. For example, a property with key a.b and label Colour gives an object whose KEY
     * datavalue is a.b and whose LABEL datavalue is Colour. An empty list yields only the class
     * header.
     */
    private Document buildXml(List<CustomiseProperty> properties) throws RemoteException{
        Element data,  classElement,  objectElement;
        data = DocumentHelper.createElement("data");
        classElement = DocumentHelper.createElement("class");
        classElement.addAttribute("name", "VALUES");
        data.add(classElement);

        classElement.add(createClassProperyElement("KEY", "STRING", "Key"));
        classElement.add(createClassProperyElement("LABEL", "STRING", "Property"));
        classElement.add(createClassProperyElement("DESCRIPTION", "STRING", "Description"));
        
        // Objects follow the order of the list that the view returned.
        for(CustomiseProperty custProperty: properties){
            objectElement = DocumentHelper.createElement("object");
            objectElement.addAttribute("name", "VALUES");
            objectElement.addAttribute("status", "unchanged");
            data.add(objectElement);
            objectElement.add(createObjectProperyElement("KEY", custProperty.getKey()));
            objectElement.add(createObjectProperyElement("LABEL", custProperty.getLabel()));
            objectElement.add(createObjectProperyElement("DESCRIPTION", custProperty.getDescription()));
        }
        return DocumentHelper.createDocument(data);
    }
    
    /**
     * Describes one column of the header: its name, datatype and the label shown in the view.
     */
    private Element createClassProperyElement(String name, String datatype, String viewlabel){
        Element property;
        property = DocumentHelper.createElement("property");
        
        property.addAttribute("name", name);
        property.addAttribute("datatype", datatype);
        property.addAttribute("viewlabel", viewlabel);
        
        return property;
    }
    
    /**
     * Builds one cell of an object row; every cell is marked "unchanged", the same as the object
     * that contains it.
     */
    private Element createObjectProperyElement(String name, String datavalue){
        Element property;
        property = DocumentHelper.createElement("property");
        
        property.addAttribute("name", name);
        property.addAttribute("datavalue", datavalue);
        property.addAttribute("status", "unchanged");
        
        return property;
    }
}
