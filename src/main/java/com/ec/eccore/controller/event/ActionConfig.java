/*
 * Built once from a dom4j element; the constructor wraps every businessaction child in a
 * BusinessActionConfig, and the object is read-only afterwards.
 */
package com.ec.eccore.controller.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * A screen's {@code <action name=..>}: its business actions in the order they run.
 */
public class ActionConfig {

    private final String name;
    private final List<BusinessActionConfig> configs = new ArrayList<BusinessActionConfig>();

    public ActionConfig(Element action) {
        name = action.attributeValue("name");
        // Only direct businessaction children are read, in document order; with none the list is
        // empty, and a missing name attribute leaves name null.
        for (Iterator it = action.elementIterator("businessaction"); it.hasNext();) {
            configs.add(new BusinessActionConfig((Element) it.next()));
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this config.
     */
    public List<BusinessActionConfig> getBusinessActionClassConfigs() {
        return configs;
    }
}
