/*
 * Lists the numeric attributes of a class: each class property with datatype NUMBER becomes one
 * row holding its name and view label, plus optional unit and heading columns. transform splits
 * the semicolon-separated ADDITIONAL_FIELDS argument into the fields list, upper-cased.
 * createClassBlock and the row loop both read that list, so columns and row properties line up
 * only because fields is filled before createClassBlock runs. fields and sLabelHead are instance
 * state rewritten on every call, so one instance used by concurrent calls would mix them. The new
 * class is named after the source class with "_ATTRIBUTES" appended.
 */
package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ClassAttributeTransformer implements IDocumentTransformer {

    private static final Logger log = Logger.getLogger(ClassAttributeTransformer.class);

    /**
     * Rebuilt at the start of each transform call and read by createClassBlock, so it must be set
     * before the class block is built.
     */
    private ArrayList fields;
    /**
     * constants for documents
     */
    private static final String ATTRIBUTE = "ATTRIBUTE";
    private static final String VIEWLABEL = "VIEWLABEL";
    private static final String DATAUNIT = "DATAUNIT";
    private static final String VIEWUNIT = "VIEWUNIT";
    private static final String VIEWLABELHEAD_LABEL = "VIEWLABELHEAD_LABEL";
    /**
     * Holds the heading prefix for the property currently being converted and is overwritten for
     * each row.
     */
    private String sLabelHead;

    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        boolean isDebug = log.isDebugEnabled();

        // Example: "dataunit;viewUnit" yields [DATAUNIT, VIEWUNIT]; StringTokenizer skips empty
        // tokens, and names other than the three constants have no effect.
        String flds = (String) args.get("ADDITIONAL_FIELDS");
        fields = new ArrayList();
        if (flds != null && !"".equals(flds)) {
            StringTokenizer to = new StringTokenizer(flds, ";");
            while (to.hasMoreElements())
                fields.add(to.nextElement().toString().toUpperCase());
        }
        if (isDebug) {
            log.debug("Found the following fields from args: " + fields);
        }

        // Only the first class child of the root is read; object elements in the source are
        // ignored.
        Element oldDataElement = data.getRootElement();
        // need to pull items out of the class, and then put them into a new
        // "result" class.
        Element oldClassElement = oldDataElement.element("class");

        // what class to give the new doc
        String name = oldClassElement.attributeValue("name") + "_ATTRIBUTES";
        // setup clean document
        Document newDoc = DocumentHelper.createDocument();
        Element newDataElement = newDoc.addElement("data");

        // created the class block
        newDataElement.add(createClassBlock(name));

        // Iterates in document order, so rows follow the source property order.
        Iterator propIterator = oldClassElement.elementIterator("property");
        while (propIterator.hasNext()) {
            Element oldPropElement = (Element) propIterator.next();

            // pick out all the class properties that are NUMBER
            if ("NUMBER".equals(oldPropElement.attributeValue("datatype"))) {
                // Only an exact, case-sensitive "NUMBER" datatype produces a row; properties of
                // any other type are dropped.
                Element objectElement = newDataElement.addElement("object");
                objectElement.addAttribute("name", name);

                objectElement.addElement("property").addAttribute("name", ATTRIBUTE).addAttribute("datavalue",
                        oldPropElement.attributeValue("name"));
                objectElement.addElement("property").addAttribute("name", VIEWLABEL).addAttribute("datavalue",
                        oldPropElement.attributeValue("viewlabel"));

                // Optional properties are added in the order DATAUNIT, VIEWUNIT,
                // VIEWLABELHEAD_LABEL, which matches the column order in createClassBlock.
                if (fields.contains(DATAUNIT))
                    objectElement.addElement("property").addAttribute("name", DATAUNIT).addAttribute("datavalue",
                            oldPropElement.attributeValue("dataunit"));

                if (fields.contains(VIEWUNIT))
                    objectElement.addElement("property").addAttribute("name", VIEWUNIT).addAttribute("datavalue",
                            oldPropElement.attributeValue("viewunit"));

                // Example: viewlabelhead "Gas" and viewlabel "Volume" give "Gas Volume"; with no
                // heading the value is " Volume" with a leading space, and with no viewlabel Java
                // string concatenation yields "Gas null".
                if (fields.contains(VIEWLABELHEAD_LABEL)) {
                    if (oldPropElement.attributeValue("viewlabelhead") != null
                            && !"".equals(oldPropElement.attributeValue("viewlabelhead")))
                        sLabelHead = oldPropElement.attributeValue("viewlabelhead");
                    else
                        sLabelHead = "";

                    objectElement.addElement("property").addAttribute("name", VIEWLABELHEAD_LABEL).addAttribute(
                            "datavalue", sLabelHead + " " + oldPropElement.attributeValue("viewlabel"));
                }
            }
        }

        // newDataElement is the root of newDoc, so this returns that same document.
        Document returnDoc = newDataElement.getDocument();
        
        // The document is serialized only when debug logging is on; an IOException is logged, and
        // the document is still returned.
        try {
            if (isDebug)
                log.debug("Transformed document " + XMLFormatHelper.toXml(returnDoc));
        } catch (IOException e) {
            log.debug("Failed to convert doc to xml: " + e.getMessage(), e);
        }
        return returnDoc;
    }

    /**
     * Builds a detached class element whose optional columns mirror the fields list; the
     * VIEWLABELHEAD_LABEL column shares the label "Attribute Name" with VIEWLABEL.
     */
    private Element createClassBlock(String name) {
        Element classElement = DocumentHelper.createElement("class");
        classElement.addAttribute("name", name);
        classElement.addElement("property").addAttribute("name", ATTRIBUTE).addAttribute("datatype", "STRING")
                .addAttribute("viewlabel", "Attribute Code");
        classElement.addElement("property").addAttribute("name", VIEWLABEL).addAttribute("datatype", "STRING")
                .addAttribute("viewlabel", "Attribute Name");

        if (fields.contains(DATAUNIT))
            classElement.addElement("property").addAttribute("name", DATAUNIT).addAttribute("datatype", "STRING")
                    .addAttribute("viewlabel", "Data Unit");

        if (fields.contains(VIEWUNIT))
            classElement.addElement("property").addAttribute("name", VIEWUNIT).addAttribute("datatype", "STRING")
                    .addAttribute("viewlabel", "View Unit");

        if (fields.contains(VIEWLABELHEAD_LABEL))
            classElement.addElement("property").addAttribute("name", VIEWLABELHEAD_LABEL).addAttribute("datatype",
                    "STRING").addAttribute("viewlabel", "Attribute Name");

        return classElement;
    }

}
