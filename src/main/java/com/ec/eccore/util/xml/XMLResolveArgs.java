package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.ViewEvent;

import org.dom4j.Element;

/**
 * Resolves the value of an {@code <arg name value valuetype>} configuration element.
 */
public class XMLResolveArgs {

    /**
     * {@code constant} (the default) gives the value itself, {@code requestParam} the request
     * parameter that the value names (null when absent or without an event).
     */
    public Object resolveArgumentValue(Element arg, ViewEvent event) {
        String value = arg.attributeValue("value");
        String valueType = arg.attributeValue("valuetype");
        if ("requestParam".equalsIgnoreCase(valueType)) {
            return event == null ? null : event.getParameter(value);
        }
        return value;
    }
}
