/*
 * Lays out the properties of the document's /data/class element for a single-group form, choosing
 * an insert or update variant from the context argument. Each visible property gets the next row,
 * with a label element in column 1 and its value in column 2. Hidden properties get rows counted
 * down from the property total, so they fill the rows after the last visible one. The document is
 * changed in place and also returned.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * A transformer to rearrange the layout of attributes so that each visible
 * attribute gets its own row with a label, and hidden attributes are placed last.
 */
public class ObjectAttributesTransformer implements IDocumentTransformer {
	/** logger */
	private Logger log = Logger.getLogger(ObjectAttributesTransformer.class);
	
	/**
	 * Compared case-insensitively against the context argument in transform, so Insert or UPDATE
	 * also match.
	 */
	private static String UPDATE = "update";
	private static String INSERT = "insert";
	
	// this will find exactly the same node on each selectSingleNode()
	private final static XPath classXPath = DocumentHelper.createXPath("/data/class");
	
	/**
	 * Requires args to hold a context of insert or update; any other value, or none, throws
	 * TransformerException before the document is touched.
	 */
	public Document transform(Document data, Map args, ViewEvent viewEvent)
			throws TransformerException {
		
		final String context = (String) args.get("context");
		if(INSERT.equalsIgnoreCase(context)) {
			addInsertPresentation(data);
		} else if(UPDATE.equalsIgnoreCase(context)) {
			addUpdatePresentation(data);
		} else {
			throw new TransformerException("context argument not found or not correct");
		}
		
		return data;
	}

	private void addUpdatePresentation(Document data) {
		// If the document has no /data/class element this is null and the next line throws
		// NullPointerException.
		final Element classElement = (Element) classXPath.selectSingleNode(data);
		final List properties = classElement.selectNodes("property");
		boolean isVisible = true;
		String labelName = null;
		
		int row = 1;
		int valueCol = 2;
		// Hidden rows start at the total property count and count down. With 4 properties of which
		// 2 are visible, the visible ones take rows 1 and 2 and the hidden ones rows 4 and 3, so
		// the two ranges never overlap.
		int attributeIndex = properties.size();
		int labelCol = 1;
		
		final Iterator iterator = properties.iterator();
		while (iterator.hasNext()) {
			final Element property = (Element) iterator.next();
			final String name = property.attributeValue("name");
			
			// default is visible
			isVisible = true;

			// A property without a name attribute throws NullPointerException here. In the update
			// layout the object start and end date fields are also hidden, unlike in the insert
			// layout.
			if (name.equalsIgnoreCase("OBJECT_ID") || name.equalsIgnoreCase("DAYTIME") || 
				name.equalsIgnoreCase("END_DATE") ||  name.equalsIgnoreCase("OBJECT_START_DATE") ||  name.equalsIgnoreCase("OBJECT_END_DATE")) {
				isVisible = false;
			} else if("true".equals( property.attributeValue("viewhidden") )) {
				isVisible = false;
			}
			
			// only display attributes not hidden
			if (!isVisible) {
				property.addAttribute("viewhidden", "true");
                        	// Replaces any row the hidden property already had with the next free
                        	// row counted from the bottom.
                        	property.addAttribute("viewrow", "" + attributeIndex);
				property.addAttribute("viewcol", "" + valueCol);
				property.addAttribute("viewgroup", "1");
		
				attributeIndex = attributeIndex - 1;				
			} else {
				labelName = name;
				
				// add label node
				final Element labelElement = classElement.addElement("label"); 
				// Labels are appended at the end of the class element, not next to their property;
				// they are tied to the value only through the shared group and row.
				labelElement.addAttribute("name", labelName);
				labelElement.addAttribute("viewgroup", "1");
				labelElement.addAttribute("viewrow", "" + row);
				labelElement.addAttribute("viewcol", "" + labelCol);
			
				// add attribute control
				property.addAttribute("viewgroup", "1");
				property.addAttribute("viewrow", "" + row);
				property.addAttribute("viewcol", "" + valueCol);

				
				// Exact, case-sensitive match, unlike the equalsIgnoreCase checks that decide
				// hiding.
				if ("CODE".equals(name)) {
					property.addAttribute("vieweditable", "true");
				}	
	
				row = row + 1;
			}
		}
	}

	
	private void addInsertPresentation(Document data) {
		final Element classElement = (Element) classXPath.selectSingleNode(data);
		final List properties = classElement.selectNodes("property");
		boolean isVisible = true;
		String labelName = null;
		
		int row = 1;
		int valueCol = 2;
		int attributeIndex = properties.size();
		int labelCol = 1;
		
		final Iterator iterator = properties.iterator();
		while (iterator.hasNext()) {
			final Element property = (Element) iterator.next();
			final String name = property.attributeValue("name");
			
			// default is visible
			isVisible = true;

			if (name.equalsIgnoreCase("OBJECT_ID") || name.equalsIgnoreCase("DAYTIME") || 
				name.equalsIgnoreCase("END_DATE")) {
				isVisible = false;
			} else if("true".equals( property.attributeValue("viewhidden") )) {
				isVisible = false;
			}
			
			// only display attributes not hidden
			if (!isVisible) {
				property.addAttribute("viewhidden", "true");
                        	property.addAttribute("viewrow", "" + attributeIndex);
				property.addAttribute("viewcol", "" + valueCol);
				property.addAttribute("viewgroup", "1");
		
				// This check is case-sensitive while hiding uses equalsIgnoreCase, so a lowercase
				// object_id is hidden but keeps its datarequired setting. Only these two hidden
				// fields are marked not required for insert.
				if ("OBJECT_ID".equals(name) || "DAYTIME".equals(name)) {
					property.addAttribute("datarequired", "false");
				}	
				attributeIndex = attributeIndex - 1;				
			} else {
				labelName = name;
				
				// add label node
				final Element labelElement = classElement.addElement("label"); 
				labelElement.addAttribute("name", labelName);
				labelElement.addAttribute("viewgroup", "1");
				labelElement.addAttribute("viewrow", "" + row);
				labelElement.addAttribute("viewcol", "" + labelCol);
			
				// add attribute control
				property.addAttribute("viewgroup", "1");
				property.addAttribute("viewrow", "" + row);
				property.addAttribute("viewcol", "" + valueCol);

				
				if ("CODE".equals(name)) {
					property.addAttribute("vieweditable", "true");
				}	
	
				row = row + 1;
			}
		}
	}
}
