/*
 * Copies the layout of each /data/object property onto the class property of the same name, and
 * adds a matching label element to the class, placed in the column beside the value. The document
 * is changed in place and returned.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ObjectFormToClassTransformer implements IDocumentTransformer {

	private static final Logger log = Logger.getLogger(ObjectFormToClassTransformer.class);
	
	public ObjectFormToClassTransformer() {
		super();
	}

	public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {

		Element classElement = (Element) data.selectSingleNode("/data/class");
		Element propElement, objectElement, lab, clProp; 
		
		for (Iterator it = data.selectNodes("/data/object").iterator(); it.hasNext();) {
			objectElement = (Element) it.next();			
			if (log.isDebugEnabled()) log.debug("OBJECT_ELEMENT: " + objectElement.asXML());
			for (Iterator xit = objectElement.selectNodes("property").iterator(); xit.hasNext();) {
				
				propElement = (Element) xit.next();
				if (log.isDebugEnabled()) log.debug("PROP_ELEMENT: " + propElement.asXML());
				
				// The name is put into the XPath as is. A name with no matching class property
				// gives null, and the next addAttribute throws NullPointerException. Each object
				// adds its own labels, so several objects give repeated labels for a name.
				clProp = (Element) classElement.selectSingleNode("property[@name='" + propElement.attributeValue("name") + "']");
				
				if (log.isDebugEnabled()) log.debug("CLASS_PROP_ELEMENT: " + propElement.asXML());
				
				clProp.addAttribute("viewgroup" , propElement.attributeValue("viewgroup" ));
				clProp.addAttribute("viewrow"   , propElement.attributeValue("viewrow"   ));
				clProp.addAttribute("viewcol"   , propElement.attributeValue("viewcol"   ));
				
				lab = classElement.addElement("label");
				lab.addAttribute("name"      , propElement.attributeValue("name"      ));
				lab.addAttribute("viewgroup" , propElement.attributeValue("viewgroup" ));
				lab.addAttribute("viewrow"   , propElement.attributeValue("viewrow"   ));
				lab.addAttribute("viewcol"   , labelCol(propElement));
				lab.addAttribute("viewhidden", propElement.attributeValue("viewhidden"));				
				lab.addAttribute("viewlabel" , clProp.attributeValue("viewlabel"));
		
			}
		}

		return data;
	}
	
	/**
	 * Puts the label beside its value: column 1 maps to 2, and any other column n maps to n-1, so
	 * 2 gives 1 and 3 gives 2. A missing column stays null, and a non-numeric one throws
	 * NumberFormatException.
	 */
	private String labelCol(Element propElement) {
		String col = propElement.attributeValue("viewcol");
		
		if ( null == col ) return col;
		
		int icol = Integer.parseInt( col );
		
		if ( 1 == icol ) {
			return "" + ( icol+1);
		}
		
		return "" + ( icol-1);
	}
}
