package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Resolves the value of an {@code <arg name value valuetype>} configuration element.
 */
public class XMLResolveArgs {

    private static final Logger log = Logger.getLogger(XMLResolveArgs.class);

    /**
     * {@code constant} (the default) gives the value itself, {@code requestParam} the request
     * parameter that the value names (null when absent or without an event), {@code customiseProperty}
     * the session user's value of the customise property that the value names (null when there is none).
     */
    public Object resolveArgumentValue(Element arg, ViewEvent event) {
        String value = arg.attributeValue("value");
        String valueType = arg.attributeValue("valuetype");
        if ("requestParam".equalsIgnoreCase(valueType)) {
            return event == null ? null : event.getParameter(value);
        }
        if ("customiseProperty".equalsIgnoreCase(valueType)) {
            try {
                return CustomiseMgr.getCustomiseView().getProperty(value).getValueString();
            } catch (NamingException | FinderException e) {
                log.warn("No customise property " + value, e);
                return null;
            }
        }
        return value;
    }
}
