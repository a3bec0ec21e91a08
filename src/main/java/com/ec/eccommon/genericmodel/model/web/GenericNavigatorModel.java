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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Navigator over a nav model: one OBJECT_IDn column per level, from the top class of the model
 * down to the target class, and one NAV_MODEL object holding the selected object id of each level.
 * The levels follow the class to parent class relations of TV_NAV_MODEL_OBJ_RELATION. The args are
 * read when the document is built: navmodel, targettype, target, date, format, showUserDefault and
 * objectIdList (the selected ids, ':'-separated, top level first).
 */
public class GenericNavigatorModel extends AbstractWebModel implements DocumentModel {

    private static final Logger log = Logger.getLogger(GenericNavigatorModel.class);

    /** The object and class name of the document. */
    protected String getName() {
        return "NAV_MODEL";
    }

    /** The arg naming the model. */
    protected String getModelArg() {
        return "navmodel";
    }

    /** The relation table and its model column. */
    protected String getRelationTable() {
        return "tv_nav_model_obj_relation";
    }

    protected String getModelColumn() {
        return "nav_model";
    }

    public Document toDocument() throws ViewEventException {
        Map<String, String> args = getArguments();
        String model = args.get(getModelArg().toLowerCase());
        String target = args.get("target");
        if (log.isDebugEnabled()) {
            log.debug(getName() + " navigator, model: " + model + ", target: " + target);
        }
        Element dataEl = DocumentHelper.createElement("data");
        Element classEl = dataEl.addElement("class").addAttribute("name", getName());
        for (String attribute : new String[] { "date", "format", "showUserDefault" }) {
            if (args.get(attribute.toLowerCase()) != null) {
                classEl.addAttribute(attribute, args.get(attribute.toLowerCase()));
            }
        }
        Element objectEl = dataEl.addElement("object").addAttribute("name", getName()).addAttribute("status", "unchanged");
        String objectIdList = args.get("objectidlist");
        String[] selected = objectIdList == null || "".equals(objectIdList) ? new String[0] : objectIdList.split(":");
        try {
            List<String[]> levels = getLevels(model, target, !"self".equalsIgnoreCase(args.get("targettype")));
            for (int i = 0; i < levels.size(); i++) {
                String name = "OBJECT_ID" + (i + 1);
                classEl.addElement("property").addAttribute("name", name).addAttribute("datatype", "STRING")
                        .addAttribute("classname", levels.get(i)[0]).addAttribute("viewlabel", levels.get(i)[1]);
                objectEl.addElement("property").addAttribute("name", name)
                        .addAttribute("datavalue", i < selected.length ? selected[i] : "");
            }
        } catch (SQLException | NamingException e) {
            throw new ViewEventException("Error getting the levels of " + getName() + " " + model, e);
        }
        return DocumentHelper.createDocument(dataEl);
    }

    /** The resolved args by lower-case name. */
    protected Map<String, String> getArguments() {
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        Map<String, String> args = new HashMap<String, String>();
        for (Element arg : (List<Element>) getConfiguration().elements("arg")) {
            Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());
            args.put(arg.attributeValue("name").toLowerCase(), value == null ? null : value.toString());
        }
        return args;
    }

    /**
     * The classes from the top of the model down to the target (or its parent when the target is
     * excluded), each as {class name, label}.
     */
    private List<String[]> getLevels(String model, String target, boolean excludeTarget)
            throws SQLException, NamingException {
        List<String> classes = new ArrayList<String>();
        String sql = "select distinct parent_class_name from " + getRelationTable() + " where " + getModelColumn()
                + " = ? and class_name = ? and parent_class_name is not null";
        List<String[]> levels = new ArrayList<String[]>();
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql);
                PreparedStatement labelStmt = conn.prepareStatement("select label from class where class_name = ?")) {
            String className = target;
            while (className != null && !classes.contains(className)) {
                classes.add(0, className);
                pstmt.setString(1, model);
                pstmt.setString(2, className);
                try (ResultSet rs = pstmt.executeQuery()) {
                    className = rs.next() ? rs.getString(1) : null;
                }
            }
            if (excludeTarget && !classes.isEmpty()) {
                classes.remove(classes.size() - 1);
            }
            for (String name : classes) {
                labelStmt.setString(1, name);
                try (ResultSet rs = labelStmt.executeQuery()) {
                    levels.add(new String[] { name, rs.next() && rs.getString(1) != null ? rs.getString(1) : name });
                }
            }
        }
        return levels;
    }
}
