/*
 * init only stores the event, and subclasses may override it to throw WebModelInitException. Each
 * getter returns null until init or the matching setter has run.
 */
package com.ec.eccore.model;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Base of the screen models: keeps the {@code <model>} configuration, the view event and the
 * model parameters.
 */
public abstract class AbstractWebModel {

    private Element configuration;
    private ViewEvent viewEvent;
    /**
     * Separate from the event's request parameters: values are arbitrary objects, an unset name
     * reads as null, and a put replaces any earlier value.
     */
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    public void init(ViewEvent viewEvent) throws WebModelInitException {
        this.viewEvent = viewEvent;
    }

    public void setConfiguration(Element configuration) {
        this.configuration = configuration;
    }

    public Element getConfiguration() {
        return configuration;
    }

    public ViewEvent getViewEvent() {
        return viewEvent;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }
}
