package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericSqlModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *  Model for the class_finder hierarchy. First we evaluate the NAV_TYPE argument in the
 *  config XML to determine what the user wants as an output.
 *  
 *      ALL = an empty placeholder document
 *      EC_TREEVIEW = result of the class_finder_hierarchy_tv query merged with its layout
 *  
 */
public class ClassFinderHierarchyModel extends GenericSqlModel {
    
    private static Logger log = Logger.getLogger(ClassFinderHierarchyModel.class);
    
    private ViewEvent viewEvent = null;
    
    public void init(ViewEvent viewEvent) throws WebModelInitException {
        log.debug("Initializing ClassFinderHierarchyModel");
        this.viewEvent = viewEvent;
        super.init(viewEvent);
    }
    
    public Document toDocument() throws ViewEventException {
        
        String navType = null;

		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        
        Document doc = null;
        // The name is matched case-insensitively and a later NAV_TYPE arg overrides an earlier
        // one, but the value test below is case-sensitive, so "all" throws.
        for (Iterator i = getConfiguration().selectNodes("arg").iterator(); i.hasNext();) {
            Element param = (Element) i.next();
            if ("NAV_TYPE".equalsIgnoreCase(param.attributeValue("name"))) {
            	navType = (String) xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            }
        }
        if (log.isDebugEnabled()) log.debug("NAV_TYPE" + navType);
        
        // Both arg elements are created on every call but are attached only in the EC_TREEVIEW
        // branch.
        Element sql = DocumentHelper.createElement("arg");
        sql.addAttribute("name", "sqlXml");
        
        Element merge = DocumentHelper.createElement("arg");
        merge.addAttribute("name", "xmlMerge");
        
        if ("ALL".equals(navType)) {
            doc = getEmptyDoc();
        } else if ("EC_TREEVIEW".equals(navType)) {
            sql.addAttribute("value", "/com.ec.frmw.co.screens/query/class_finder_hierarchy_tv.xml");
            merge.addAttribute("value", "/com.ec.frmw.co.screens/layout/class_finder_hierarchy_tv.xml");
            getConfiguration().add(sql);
            getConfiguration().add(merge);
            doc = super.toDocument();
        } else {
            throw new ViewEventException("Navigation Type not supported -> " + navType);
        }
        
        return doc;
    }
    
    /**
     * Gives the screen a shape without data: one EMPTY class with a single read-only STRING column
     * labelled NA, 200 wide, and one EMPTY object whose value is an empty string.
     */
    private Document getEmptyDoc() {
        Element dataEl = DocumentHelper.createElement("data");

        Element classEl = DocumentHelper.createElement("class");
        dataEl.add(classEl);
        classEl.addAttribute("name", "EMPTY");

        Element propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "EMPTY");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "NA");
        propEl.addAttribute("viewwidth", "200");
        classEl.add(propEl);

        Element objectEl = DocumentHelper.createElement("object");
        dataEl.add(objectEl);
        objectEl.addAttribute("name", "EMPTY");

        propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "EMPTY");
        propEl.addAttribute("datavalue", "");
        objectEl.add(propEl);
 
        // createDocument makes dataEl the document's root element.
        return DocumentHelper.createDocument(dataEl);
    }
}
