package com.ec.eccore.controller.event;

import com.ec.eccore.util.xml.XMLResolveArgs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * One {@code <businessaction class=..>} element of a screen action, with its {@code <arg>}s.
 */
public class BusinessActionConfig {

    private final Element screenArgXml;

    public BusinessActionConfig(Element screenArgXml) {
        this.screenArgXml = screenArgXml;
    }

    public String getClassName() {
        return screenArgXml.attributeValue("class");
    }

    public Element getScreenArgXml() {
        return screenArgXml;
    }

    /** Resolves the static and dynamic arguments of this action, keyed by arg name. */
    public Map<String, String> resolveArgs(UserEvent userEvent) {
        Map<String, String> args = new HashMap<String, String>();
        XMLResolveArgs resolver = new XMLResolveArgs();
        for (Iterator it = screenArgXml.elementIterator("arg"); it.hasNext();) {
            Element arg = (Element) it.next();
            Object value = resolver.resolveArgumentValue(arg, userEvent);
            args.put(arg.attributeValue("name"), value == null ? null : value.toString());
        }
        return args;
    }
}
