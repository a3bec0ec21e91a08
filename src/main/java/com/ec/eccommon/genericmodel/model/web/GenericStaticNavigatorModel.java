/*
 * Builds a navigator document for one class. It reads the class, the selected id and the display
 * args from the model configuration, then looks up the class label in the class table on a fresh
 * connection. The output is a class with a single NAV_OBJECT_ID property and a single unchanged
 * object that carries the selected id.
 */
package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Navigator over the objects of one class (the popupClasses arg): a class and an object of that
 * name with a NAV_OBJECT_ID property, labelled from the class table and holding the objectId arg.
 * The date, format and showUserDefault args are kept as attributes of the class.
 */
public class GenericStaticNavigatorModel extends AbstractWebModel implements DocumentModel {

    private static final Logger log = Logger.getLogger(GenericStaticNavigatorModel.class);

    public Document toDocument() throws ViewEventException {
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        String className = null;
        String objectId = null;
        Element dataEl = DocumentHelper.createElement("data");
        // The class element is created first so that display args can be attached while the args
        // are read; its real name is set once every arg is known.
        Element classEl = dataEl.addElement("class").addAttribute("name", "");
        for (Element arg : (List<Element>) getConfiguration().elements("arg")) {
            String name = arg.attributeValue("name");
            // Every arg value is cast to String, so these args must resolve to strings or null.
            // When a name repeats, the last value wins.
            String value = (String) xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
            if ("popupClasses".equalsIgnoreCase(name)) {
                className = value;
            } else if ("objectId".equalsIgnoreCase(name)) {
                objectId = value;
            } else if (value != null && ("date".equalsIgnoreCase(name) || "format".equalsIgnoreCase(name)
                    || "showUserDefault".equalsIgnoreCase(name))) {
                // The attribute keeps the arg name as written in the configuration, so an arg
                // written showuserdefault gives a lower-case attribute.
                classEl.addAttribute(name, value);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Static navigator, class: " + className + ", objectId: " + objectId);
        }
        classEl.addAttribute("name", className);
        // The label falls back to the class name when the class has no row or has a null label.
        // For example, popupClasses FOO with no row in class gives viewlabel FOO.
        String label = className;
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("select label from class where class_name = ?")) {
            pstmt.setString(1, className);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    label = rs.getString(1);
                }
            }
        } catch (SQLException | NamingException e) {
            // Failing to open the connection fails the whole view, not just the label lookup.
            throw new ViewEventException("Error getting class " + className, e);
        }
        classEl.addElement("property").addAttribute("name", "NAV_OBJECT_ID").addAttribute("datatype", "STRING")
                .addAttribute("classname", className).addAttribute("viewlabel", label);
        dataEl.addElement("object").addAttribute("name", className).addAttribute("status", "unchanged")
                .addElement("property").addAttribute("name", "NAV_OBJECT_ID")
                .addAttribute("datavalue", objectId == null ? "" : objectId);
        return DocumentHelper.createDocument(dataEl);
    }
}
