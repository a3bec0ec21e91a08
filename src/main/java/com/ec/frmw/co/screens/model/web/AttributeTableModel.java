package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.view.web.ViewEventException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AttributeTableModel extends GenericDaoModel {

	/**
	 * Only delegates to the parent; the model keeps no state of its own.
	 */
	public void init(ViewEvent viewEvent) throws WebModelInitException {
		super.init(viewEvent);
	}

	public Document toDocument() throws ViewEventException {
		Document doc = super.toDocument();
		return transformToTable(doc);
	}

	private Document transformToTable(Document doc) throws ViewEventException {

		Document newDoc = DocumentHelper.createDocument();
		Element root = newDoc.addElement("data");

		Element newClassElement = root.addElement("class");
		newClassElement.addAttribute("name", "attributes");

		// hidden column - attribute code
		Element newProperty = newClassElement.addElement("property");
		// The class properties are added in the order ATTRIBUTE, VALUE, LABEL while their viewcol
		// values run 3, 2, 1.
		newProperty.addAttribute("name", "ATTRIBUTE");
		newProperty.addAttribute("datatype", "STRING");
		newProperty.addAttribute("viewtype", "label");
		newProperty.addAttribute("viewcol", "3");
		newProperty.addAttribute("viewhidden", "true");

		// second column - attribute value
		newProperty = newClassElement.addElement("property");
		newProperty.addAttribute("name", "VALUE");
		newProperty.addAttribute("datatype", "STRING");
		newProperty.addAttribute("viewtype", "label");
		newProperty.addAttribute("viewcol", "2");
		newProperty.addAttribute("viewlabel", "Value");

		// first column - attribute
		newProperty = newClassElement.addElement("property");
		newProperty.addAttribute("name", "LABEL");
		newProperty.addAttribute("datatype", "STRING");
		newProperty.addAttribute("viewtype", "label");
		newProperty.addAttribute("viewcol", "1");
		newProperty.addAttribute("viewlabel", "Attribute");

		// The source document must contain a data/class element, or classElement is null and
		// selectNodes throws a NullPointerException.
		Element classElement = (Element) doc.selectSingleNode("data/class");
		List properties = classElement.selectNodes("property");
		Iterator it = properties.iterator();
		// All three maps are keyed by property name, so a repeated name keeps the values of its
		// last occurrence.
		Map labels = new HashMap();
		Map formatmask = new HashMap();
		Map hidden = new HashMap();
		while (it.hasNext()) {
			Element property = (Element) it.next();
			String label = property.attributeValue("viewlabel");
			String mask = property.attributeValue("viewformatmask");
			String hide = property.attributeValue("viewhidden");
			String name = property.attributeValue("name");

			// A property with a missing or empty viewlabel is labelled by its own name, so
			// name="GRS_VOL" without viewlabel gives the label "GRS_VOL".
			if (label == null || label.equals("")) {
				label = property.attributeValue("name");
			}

			labels.put(name, label);
			formatmask.put(name, mask);
			hidden.put(name, hide);
		}

		// Only the first data/object is read; without one, the result holds the class definition
		// and no rows.
		Element objectElement = (Element) doc.selectSingleNode("data/object");
		if (objectElement != null) {
			properties = objectElement.selectNodes("property");
			it = properties.iterator();
			while (it.hasNext()) {
				Element property = (Element) it.next();
				String name = property.attributeValue("name");
				// Skips OBJECT_ID, DAYTIME, END_DATE, OBJECT_START_DATE and OBJECT_END_DATE
				// case-insensitively, and any name ending in "_ID" case-sensitively, so
				// "PARENT_ID" is dropped but "parent_id" is kept.
				if (!name.equalsIgnoreCase("OBJECT_ID") && !name.equalsIgnoreCase("DAYTIME") && !name.equalsIgnoreCase("END_DATE")
						&& !name.endsWith("_ID") && !property.attributeValue("name").equalsIgnoreCase("OBJECT_START_DATE")
						&& !property.attributeValue("name").equalsIgnoreCase("OBJECT_END_DATE")) {

					// Any non-empty viewhidden, even "false", hides the row; a name missing from
					// the class gets null here and is shown.
					String hide = (String) hidden.get(name);
					if (hide == null || hide.equals("")) {

						String value = property.attributeValue("datavalue");

						Element newObjectElement = root.addElement("object");
						newObjectElement.addAttribute("name", "attributes");
						newObjectElement.addAttribute("status", "unchanged");

						newProperty = newObjectElement.addElement("property");
						newProperty.addAttribute("name", "ATTRIBUTE");
						newProperty.addAttribute("datavalue", name);
						newProperty.addAttribute("status", "unchanged");

						newProperty = newObjectElement.addElement("property");
						newProperty.addAttribute("name", "VALUE");
						newProperty.addAttribute("datavalue", value);
						newProperty.addAttribute("status", "unchanged");

						// newProperty still points at the VALUE property here, so the source
						// format mask is attached to the value cell only.
						String mask = (String) formatmask.get(name);
						if (mask != null && !mask.equals("")) {
							newProperty.addAttribute("viewformatmask", mask);
						}

						newProperty = newObjectElement.addElement("property");
						newProperty.addAttribute("name", "LABEL");
						newProperty.addAttribute("datavalue", (String) labels.get(name));
						newProperty.addAttribute("status", "unchanged");

					}
				}
			}
		}

		return newDoc;

	}

}
