package com.ec.frmw.co.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOEcdbMaster;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class ClassFinderModel  extends AbstractWebModel implements DocumentModel{
    private static Logger log = Logger.getLogger(ClassFinderModel.class);

    /**
     * Selects every model element, anywhere in a screen document, whose class attribute names the
     * generic DAO model; only these models are followed to query documents in tree view mode.
     */
    public static final XPath modelPath = DocumentHelper.createXPath("//model[@class='com.ec.eccommon.genericmodel.model.web.GenericDaoModel']");

    private ViewEvent viewEvent = null;

    /*
     * Basic init method.
     */
    public void init( ViewEvent viewEvent )
        throws WebModelInitException {
      log.debug ("Initializing ClassFinderModel");

      this.viewEvent = viewEvent;
    }

    /**
     * Returns null when NAV_TYPE is missing or is neither "ALL" nor "EC_TREEVIEW"; those values
     * are matched case-sensitively, while argument names are matched ignoring case.
     */
    public Document toDocument() throws ViewEventException {
        String navType = null;
        String tvUrl = null;
        String where = null;
        XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
        Document doc = null;
        // Resolve the configured arguments
        for (Iterator<Element> i = getConfiguration().selectNodes("arg").iterator(); i.hasNext();) {
            // If two arguments share a name, the later one wins, since each match overwrites the
            // variable; resolved values are cast to String.
            Element param = i.next();
            if ("NAV_TYPE".equalsIgnoreCase(param.attributeValue("name"))) {
                navType = (String)xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            } else if ("TV_URL".equalsIgnoreCase(param.attributeValue("name"))) {
                tvUrl = (String)xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            } else if ("SEARCH".equalsIgnoreCase(param.attributeValue("name"))) {
                where = (String)xmlResolveArgs.resolveArgumentValue(param, viewEvent);
            }
        }

        // The sort parameters come straight from the request and are used only in the "ALL"
        // branch.
        String sortField = viewEvent.getParameter("RetrieveArgs.SortField");
        String sortOrder = viewEvent.getParameter("RetrieveArgs.SortOrder");
        if (log.isDebugEnabled()) {
            log.debug("NAV_TYPE: " + navType + 
                      ", tvUrl: " + tvUrl + 
                      ", search: " + where + 
                      ", sortField: " + sortField + 
                      ", sortOrder: " + sortOrder);
        }
        if ("ALL".equals(navType)) {
            doc = getClassElement();
            try {
                // Fills the fresh header document in place; SQL and naming failures are rethrown
                // wrapped so the caller sees a single exception type.
                getAllClasses(doc, where, sortField, sortOrder);
            } catch (SQLException e) {
                throw new ViewEventException("Error getting classes", e);
            } catch (NamingException e) {
                throw new ViewEventException("Error getting connection", e);
            }
        } else if ("EC_TREEVIEW".equals(navType)) {
            XMLFormatHelper xmlHelper = new XMLFormatHelper();
            // The tree view result starts as the bare header; when TV_URL is null or empty it is
            // returned with no object rows.
            xmlHelper.setDocument(getClassElement());

            // If url is specified, just retrieve all mapping item ids for searching
            if (tvUrl != null && !tvUrl.equals("")) {
                // A set, so a class searched by several models is looked up once; its iteration
                // order, and so the row order, is not defined.
                Set<String> classNames = new HashSet<String>();
                // Check base url for tree view doc id
                try {    
                    String url = tvUrl;
                    // If relative, start from action or screen
                    if (tvUrl.indexOf("../") >= 0) {
                        // For "../act/do?screentemplate=/a/b/c" this keeps
                        // "/act/do?screentemplate=/a/b/c", the part from the first '/'.
                        url = tvUrl.substring(tvUrl.indexOf("/"));
                    }
                    // Check if url uses action
                    if (url.indexOf("screentemplate=") >= 0) {
                        // For "/act/do?screentemplate=/app/grp/scr&x=1" this leaves
                        // "/app/grp/scr&x=1", and the cut below gives "/app/grp/scr"; an '&' at
                        // position 0 is not cut.
                        url = url.substring(url.indexOf("screentemplate=") + "screentemplate=".length());
                        if (url.indexOf("&") > 0) {
                            url = url.substring(0, url.indexOf("&"));
                        }
                    } else if (url.indexOf("?") >= 0) {
                        // Without screentemplate, the query string is dropped and the path itself
                        // names the screen.
                        url = url.substring(0, url.indexOf("?"));
                    }
                    // Extract screen xml doc id from url
                    StringTokenizer tokenizer = new StringTokenizer(url.substring(1), "/");
                    int j = 0;
                    url = "";
                    while (tokenizer.hasMoreTokens()) {
                        if (j < 2) {
                            url += "/" + tokenizer.nextToken();
                        } else {
                            url += "_" + tokenizer.nextToken();
                        }
                        j++;
                    }
                    // ".xml" is added only when it appears nowhere in the rebuilt path.
                    if (url.indexOf(".xml") == -1) {
                        url += ".xml";
                    }
                    XMLFormatHelper xmlScreenHelper = new XMLFormatHelper();
                    // A failure here is caught at the outer catch, which skips all models, so
                    // getTvClasses then runs on an empty set and only the header is returned.
                    xmlScreenHelper.getDocumentFromUrl(url);
                    Document screenDoc = xmlScreenHelper.getDocument();
                    if (screenDoc != null) {
                        List<Node> models = modelPath.selectNodes(screenDoc);
                        for (Node node : models) {
                            // Get query xml document
                            String queryUrl;
                            String valuetype;
                            // Models without a daoQueryXml argument add no class names.
                            Element queryEl = (Element)node.selectSingleNode("arg[@name='daoQueryXml']");
                            if (queryEl != null) {
                                queryUrl = queryEl.attributeValue("value");
                                valuetype = queryEl.attributeValue("valuetype");
                                if (log.isDebugEnabled()) {
                                    log.debug("queryUrl: " + queryUrl + ", valuetype: " + valuetype);
                                }
                                if ("requestParam".equalsIgnoreCase(valuetype)) {
                                    // For a request parameter, the argument value names the
                                    // parameter after its first dot. With "RetrieveArgs.Q" and a
                                    // TV_URL of ".../x?Q=/a/q.xml&b=1", the query url becomes
                                    // "/a/q.xml". The name is looked for with its '=', so a path
                                    // segment of the same name does not match, and a match at
                                    // position 0 of TV_URL is not accepted. If the name is not
                                    // found, the argument value itself is used as the url.
                                    String mapping = queryUrl.substring(queryUrl.indexOf(".") + 1) + "=";
                                    if (log.isDebugEnabled()) {
                                        log.debug("Looking for value mapping on url: " + mapping);
                                    }
                                    // Get mapping's value from actual action/screen url
                                    if (tvUrl.indexOf(mapping) > 0) {
                                        String sub = tvUrl.substring(tvUrl.indexOf(mapping) + mapping.length());
                                        int end = sub.indexOf("&");
                                        if (end == -1) {
                                            end = sub.length();
                                        }
                                        queryUrl = sub.substring(0, end);
                                    } else {
                                        log.debug("Mapping value not found on url");
                                    }
                                }
           
                                XMLFormatHelper xmlQueryHelper = new XMLFormatHelper();
                                try {
                                    // A query document that fails to load is only logged, so one
                                    // bad query does not stop the remaining models from being
                                    // read.
                                    xmlQueryHelper.getDocumentFromUrl(queryUrl);
                                } catch (DocumentException e) {
                                    log.info("Query xml not found", e);
                                }
                                // Parse query xml to get class it searches on
                                Document queryDoc = xmlQueryHelper.getDocument();
                                if (queryDoc != null) {
                                    // The class name is the name attribute of the first node the
                                    // shared data class XPath finds in the query document.
                                    Element classEl = (Element)DAOEcdbMaster.dataClassXPath.selectSingleNode(queryDoc);
                                    String className = (classEl != null) ? classEl.attributeValue("name") : null;
                                    if (className != null) {
                                        if (className.contains("$")) {
                                            // If class name contains variable, get its value from query doc or screen doc (if 'arg' is used)
                                            Element argEl = (Element)queryEl.selectSingleNode("arg[@name='" + className + "']");
                                            String value = argEl != null ? argEl.attributeValue("value") : null;
                                            valuetype = argEl != null ? argEl.attributeValue("valuetype") : null;
                                            if (log.isDebugEnabled()) {
                                                log.debug("Argument element. Name: " + className + ", Value: " + value + ", valuetype: " + valuetype);
                                            }
                                            if ("constant".equalsIgnoreCase(valuetype)) {
                                                // A constant value is taken as the class name as it
                                                // stands.
                                                classNames.add(value);
                                            } else if ("requestParam".equalsIgnoreCase(valuetype) && value.contains("RetrieveArgs.")) {
                                                String mapping = value.substring(value.indexOf(".") + 1);
                                                // Here the value is a path segment after the name:
                                                // "RetrieveArgs.CLS" gives "/CLS/", and a TV_URL of
                                                // ".../x/CLS/MY_CLASS/y?z=1" yields "MY_CLASS", cut
                                                // at the '/' at 8 before the '?' at 10.
                                                mapping = "/" + mapping + "/";
                                                if (log.isDebugEnabled()) {
                                                    log.debug("Looking for value mapping on url: " + mapping);
                                                }
                                                // Get and extract mapping value from actual action/screen url
                                                if (tvUrl.indexOf(mapping) > 0) {
                                                    String sub = tvUrl.substring(tvUrl.indexOf(mapping) + mapping.length());
                                                    int end1 = sub.indexOf("/");
                                                    int end2 = sub.indexOf("?");
                                                    // Value ends at the first '/' or '?', or at the end of the url
                                                    int end = sub.length();
                                                    if (end1 >= 0) {
                                                        end = end1;
                                                    }
                                                    if (end2 >= 0 && end2 < end) {
                                                        end = end2;
                                                    }
                                                    String argValue = sub.substring(0, end);
                                                    classNames.add(argValue);
                                                } else {
                                                    log.debug("Mapping value not found on url");
                                                }
                                            } else {
                                                // Any other value type adds no class name for this
                                                // model.
                                                log.warn("Value type not supported");
                                            }
                                        } else {
                                            classNames.add(className);
                                        }
                                    }
                                }
                            }
                        }   
                    }
                } catch (DocumentException e) {
                    log.info("Screen xml not found", e);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Classes in BF: " + classNames);
                }
                // Get metadata for classes
                try {
                    // Runs even with an empty set, leaving the header with no object rows.
                    getTvClasses(xmlHelper.getDocument(), classNames);
                } catch (SQLException e) {
                    throw new ViewEventException("Error getting class info", e);
                } catch (NamingException e) {
                    throw new ViewEventException("Error getting connection", e);
                }
            }
            if (log.isDebugEnabled()) {
                try {
                    // The whole document is serialized only for debug logging; an IOException
                    // there still fails the request.
                    log.debug("Xml returned: \n" + xmlHelper.toXml());
                } catch (IOException e) {
                    throw new ViewEventException("Error printing xml", e);
                }
            }
            doc = xmlHelper.getDocument();
        }
        return doc;
    }

    /**
     * Serializes a freshly built document each call, so the database and any screen and query
     * documents are read again every time.
     */
    public String toXml() throws ViewEventException {
        String xml = null;
        try {
            xml = XMLFormatHelper.toXml(toDocument());    
        } catch (IOException e) {
            throw new ViewEventException("Error parsing document", e);
        }
        return xml;
    }

    /**
     * Builds a new document each call, so rows added by one request never reach another. It holds
     * a data root with one CLASS definition of five read-only, sortable STRING properties; their
     * names must match the property names on the object rows added by getTvClasses and
     * getAllClasses.
     */
    private Document getClassElement() {
        Element dataEl = DocumentHelper.createElement("data");
        Element classEl = DocumentHelper.createElement("class");
        dataEl.add(classEl);
        classEl.addAttribute("name", "CLASS");
        Element propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "CLASS_NAME");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "Class Name");
        propEl.addAttribute("viewtype", "label");
        propEl.addAttribute("viewwidth", "200");
        propEl.addAttribute("sortheader", "true");
        classEl.add(propEl);
        propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "CLASS_TYPE");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "Class Type");
        propEl.addAttribute("viewtype", "label");
        propEl.addAttribute("viewwidth", "100");
        propEl.addAttribute("sortheader", "true");
        classEl.add(propEl);
        propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "APP_SPACE_CODE");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "Application Space");
        propEl.addAttribute("viewtype", "label");
        propEl.addAttribute("viewwidth", "100");
        propEl.addAttribute("sortheader", "true");
        classEl.add(propEl);
        propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "LABEL");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "Label");
        propEl.addAttribute("viewtype", "label");
        propEl.addAttribute("viewwidth", "200");
        propEl.addAttribute("sortheader", "true");
        classEl.add(propEl);
        propEl = DocumentHelper.createElement("property");
        propEl.addAttribute("name", "DESCRIPTION");
        propEl.addAttribute("datatype", "STRING");
        propEl.addAttribute("datarequired", "true");
        propEl.addAttribute("vieweditable", "false");
        propEl.addAttribute("viewlabel", "Description");
        propEl.addAttribute("viewtype", "label");
        propEl.addAttribute("viewwidth", "300");
        propEl.addAttribute("sortheader", "true");
        classEl.add(propEl);
        return DocumentHelper.createDocument(dataEl);
    }

    /**
     * Adds one CLASS object per name, in set order, using one prepared statement rebound for each
     * name. A name with no matching row still gets an object holding only CLASS_NAME, and only the
     * first matching row is used.
     */
    private void getTvClasses(Document doc, Set<String> classNames) throws SQLException, NamingException {
        String sql = "select LABEL, description, class_type, app_space_code from class where class_name = ?";
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql);
            for (String className : classNames) {
                Element objectEl = DocumentHelper.createElement("object");
                objectEl.addAttribute("name", "CLASS");
                Element propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "CLASS_NAME");
                propEl.addAttribute("datavalue", className);
                objectEl.add(propEl);
                pstmt.setString(1, className);
                // Each result set is closed at the end of its loop pass and rs is set to null, so
                // the finally block closes only one still open when an exception cuts the loop
                // short.
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    propEl = DocumentHelper.createElement("property");
                    propEl.addAttribute("name", "CLASS_TYPE");
                    // JDBC matches column labels without regard to case, so the upper-case names
                    // here read the lower-case columns in the SQL.
                    propEl.addAttribute("datavalue", rs.getString("CLASS_TYPE"));
                    objectEl.add(propEl);
                    propEl = DocumentHelper.createElement("property");
                    propEl.addAttribute("name", "APP_SPACE_CODE");
                    propEl.addAttribute("datavalue", rs.getString("APP_SPACE_CODE"));
                    objectEl.add(propEl);
                    propEl = DocumentHelper.createElement("property");
                    propEl.addAttribute("name", "LABEL");
                    propEl.addAttribute("datavalue", rs.getString("LABEL"));
                    objectEl.add(propEl);
                    propEl = DocumentHelper.createElement("property");
                    propEl.addAttribute("name", "DESCRIPTION");
                    propEl.addAttribute("datavalue", rs.getString("DESCRIPTION"));
                    objectEl.add(propEl);
                }
                doc.getRootElement().add(objectEl);
                // Closes only the result set; the connection and statement stay open for the next
                // name.
                ConnectionFactory.cleanUp(null, rs);
                rs = null;
            }
        } finally {
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
    }

    /**
     * Appends one CLASS object per class table row to the root of the given header document, in
     * the order the query returns them.
     */
    private void getAllClasses(Document doc, String whereCondition, String sortField, String sortOrder) throws SQLException, NamingException, ViewEventException {
        StringBuilder sql = new StringBuilder("SELECT class_name, label, description, class_type, app_space_code FROM class");
        if ((whereCondition != null) && (!whereCondition.equals(""))) {
            // A case-insensitive substring match on class_name only; the search text is bound as a
            // parameter below, not joined into the SQL.
            sql.append(" WHERE UPPER(class_name) LIKE UPPER(?)");
        }
        // With no sort field, the order is class_name ascending whatever sortOrder was sent.
        if ((sortField == null) || ("".equals(sortField))) {
            sortField = "class_name";
            sortOrder = "ascending";
        }
        // Only an entry of this list is appended to ORDER BY, never the sortField text itself; a
        // sortField that matches none gives no ORDER BY at all.
        String[] columns = { "class_name", 
                             "label", 
                             "description", 
                             "class_type", 
                             "app_space_code" };
        for (String column : columns) {
            if (column.equalsIgnoreCase(sortField)) {
                sql.append(" ORDER BY ").append(column);
                // A sort order other than ascending or descending leaves the direction to the
                // database default.
                if ("ascending".equalsIgnoreCase(sortOrder)) {
                    sql.append(" ASC");
                } else if ("descending".equalsIgnoreCase(sortOrder)) {
                    sql.append(" DESC");
                }
                break;
            }
        }
        if (log.isDebugEnabled()) log.debug("All sql: " + sql.toString());

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Element root = doc.getRootElement();
        try {
            conn = ConnectionFactory.getConnection();
            pstmt = conn.prepareStatement(sql.toString());
            if ((whereCondition != null) && (!whereCondition.equals(""))) {
                // Wraps the text for substring matching: "acc" becomes "%acc%"; any '%' or '_' in
                // the text also act as LIKE wildcards.
                whereCondition = "%" + whereCondition + "%";
                pstmt.setString(1, whereCondition);
            }
            rs = pstmt.executeQuery();
            // Properties are added in a different order than the header lists them, but with the
            // same names.
            while (rs.next()) {
                Element objectEl = DocumentHelper.createElement("object");
                objectEl.addAttribute("name", "CLASS");
                Element propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "CLASS_NAME");
                propEl.addAttribute("datavalue", rs.getString("class_name"));
                objectEl.add(propEl);
                propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "LABEL");
                propEl.addAttribute("datavalue", rs.getString("LABEL"));
                objectEl.add(propEl);
                propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "DESCRIPTION");
                propEl.addAttribute("datavalue", rs.getString("DESCRIPTION"));
                objectEl.add(propEl);
                propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "CLASS_TYPE");
                propEl.addAttribute("datavalue", rs.getString("CLASS_TYPE"));
                objectEl.add(propEl);
                propEl = DocumentHelper.createElement("property");
                propEl.addAttribute("name", "APP_SPACE_CODE");
                propEl.addAttribute("datavalue", rs.getString("APP_SPACE_CODE"));
                objectEl.add(propEl);
                root.add(objectEl);
            }
        } finally {
            // Runs on success and on failure, closing whichever of the three resources were
            // opened.
            ConnectionFactory.cleanUp(conn, pstmt, rs);
        }
    }
}
