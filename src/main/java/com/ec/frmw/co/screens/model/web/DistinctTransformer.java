package com.ec.frmw.co.screens.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Removes each object whose compared values equal those of the object just before it, so only
 * adjacent duplicates go. The input must be sorted on those properties to end up fully distinct.
 */
public class DistinctTransformer implements IDocumentTransformer {
    private Logger log = Logger.getLogger(DistinctTransformer.class);
    private static final  XPath objectXPath = DocumentHelper.createXPath("/data/object");

    public DistinctTransformer() {
        super();
    }

   
    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {
        // The map's values are the property names compared; its keys are ignored.
        Collection attributes = args.values();
        List objects = objectXPath.selectNodes(data);
        Iterator it = objects.iterator();
        String prevValue = null;
        ArrayList removeObjects = new ArrayList();
        while (it.hasNext()) {
            Element objectElement = (Element)it.next();

            // Each value is joined with its length before it, so "AB"+"C" differs from "A"+"BC" and
            // an empty value from a missing property, which adds nothing. With no names given, every
            // object after the first is removed.
            String currentValue = "";
            Iterator colIt = attributes.iterator();
            while (colIt.hasNext()) {
                String attributeName = (String)colIt.next();

                Attribute attribute =
                    (Attribute)objectElement.selectSingleNode("property[@name='" + attributeName +
                                                              "']/@datavalue");
                if (attribute != null && attribute.getText() != null) {
                    currentValue += attribute.getText().length() + ":" + attribute.getText();
                }
            }

            if (log.isDebugEnabled())
                log.debug("prevValue: " + prevValue + ", currentValue: " + currentValue);
            // compare the previous distinct value to the
            // current and if identical remove the current node.
            if (prevValue != null && prevValue.equals(currentValue)) {
                removeObjects.add(objectElement);
            }

            // This is updated even for removed objects, so a run of equal objects keeps only its
            // first.
            prevValue = currentValue;
        }

        // remove the duplicate nodes
        it = removeObjects.iterator();

        while (it.hasNext()) {
            Element element = (Element)it.next();
            element.detach();
        }
        return data;
    }
}
