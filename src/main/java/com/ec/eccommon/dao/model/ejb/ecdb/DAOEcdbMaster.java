/*
 * Maps dom4j data documents to SQL on each class's source. getObjects builds a select with bound
 * filters and returns one object element per row; changeObjects turns create, modify and remove
 * objects into insert, update and delete statements; getEmptyRow and getRevisionInfo build a blank
 * object and a row's revision columns. Class metadata comes from the DaoMetaClassEJB cache, and
 * every statement goes through prepare, which binds the collected values by position, so SQL text
 * and bind list must be appended in the same order. A null connection makes getObjects and
 * changeObjects open their own and release it in finally; a passed one is left open.
 */
package com.ec.eccommon.dao.model.ejb.ecdb;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * The DAO on the EC database: reads and writes the source named by each class's dao_meta rows,
 * with bound parameters.
 */
public class DAOEcdbMaster implements DAO {

    /** The class element of a query or data document. */
    public static final XPath dataClassXPath = DocumentHelper.createXPath("/data/class");

    private static final Logger log = Logger.getLogger(DAOEcdbMaster.class);

    /**
     * Date text is parsed with this pattern in value and formatted with it in text; a new
     * SimpleDateFormat is made at each use because instances are not thread-safe.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The only filter operators addFilter accepts after trimming and upper-casing; an absent or
     * blank operator means =.
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "IN");
    /**
     * Matches one IN list item: group 1 is a single-quoted literal in which '' stands for one
     * quote, group 2 a bare token without commas, parentheses, quotes or whitespace. For
     * 'O''Neil', 5 the matches give O''Neil (later unquoted to O'Neil) and 5; the commas and
     * spaces between items match nothing and are skipped.
     */
    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'|([^,()'\\s]+)");
    /** Revision columns of a source and the object attributes that carry them. */
    private static final String[][] REVISION = { { "RECORD_STATUS", "datarecordstatus" },
            { "CREATED_BY", "datacreatedby" }, { "CREATED_DATE", "datacreateddate" },
            { "LAST_UPDATED_BY", "datalastupdatedby" }, { "LAST_UPDATED_DATE", "datalastupdateddate" },
            { "REV_NO", "datarevno" }, { "REV_TEXT", "datarevtext" }, { "APPROVAL_BY", "dataapprovalby" },
            { "APPROVAL_DATE", "dataapprovaldate" }, { "APPROVAL_STATE", "dataapprovalstate" } };

    /**
     * The class comes from /data/class or, failing that, the first object's name; the optional
     * /data/object holds the filters.
     */
    public Document getObjects(Document query, Connection conn) throws DAOException {
        DAOClass daoClass = getDAOClass(className(query));
        Element object = (Element) query.selectSingleNode("/data/object");
        StringBuilder sql = new StringBuilder("select ");
        List<Object> binds = new ArrayList<Object>();
        List<DAOProperty> properties = daoClass.getAllProperties();
        // Selected columns are the properties in dao_meta order; an aliased property selects its
        // expression under the property name, so the result set can be read by property name
        // either way.
        for (int i = 0; i < properties.size(); i++) {
            DAOProperty property = properties.get(i);
            sql.append(i > 0 ? ", " : "");
            if (property.getAlias() != null) {
                sql.append(property.getAlias()).append(" ");
            }
            sql.append(property.getPropertyName());
        }
        Connection c = conn;
        try {
            // Revision columns can only be found from the source's metadata, so the connection is
            // needed before the select list is complete.
            if (c == null) {
                c = ConnectionFactory.getConnection();
            }
            // Revision columns that are not already properties go after the properties and become
            // attributes of each object, not property elements.
            List<String> revision = revisionColumns(c, daoClass);
            for (String column : revision) {
                sql.append(", ").append(column);
            }
            sql.append(" from ").append(daoClass.getSourceName());
            StringBuilder where = new StringBuilder();
            // Each property with a value adds one bound condition; the object's sql/where text is
            // appended as is, in parentheses, joined with and.
            if (object != null) {
                for (Element property : (List<Element>) object.elements("property")) {
                    addFilter(daoClass, property, where, binds);
                }
                String text = object.valueOf("sql/where");
                if (text != null && text.trim().length() > 0) {
                    where.append(where.length() > 0 ? " and " : "").append("(").append(text).append(")");
                }
            }
            if (where.length() > 0) {
                sql.append(" where ").append(where);
            }
            // Rows come back ordered by the key properties, so repeated queries list objects in
            // the same order.
            List<DAOProperty> keys = daoClass.getKeyProperties();
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? " order by " : ", ").append(keys.get(i).getPropertyName());
            }
            Document result = classDocument(daoClass);
            // binds was filled in the same order as the ? marks were written, which prepare relies
            // on.
            try (PreparedStatement ps = prepare(c, sql.toString(), binds); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element objectEl = result.getRootElement().addElement("object")
                            .addAttribute("name", daoClass.getClassName()).addAttribute("status", "unchanged");
                    // Revision attributes follow REVISION order; a column ending in _DATE is read
                    // as a timestamp.
                    for (String[] column : REVISION) {
                        if (revision.contains(column[0])) {
                            objectEl.addAttribute(column[1], text(rs, column[0], column[0].endsWith("_DATE")));
                        }
                    }
                    // The id is the key column values joined by the separator with nulls as empty
                    // text, e.g. keys A and 7 give A$7.
                    objectEl.addElement("id").setText(daoClass.getKey(rs));
                    for (DAOProperty property : properties) {
                        // Only DATE properties are formatted; other types come back as the
                        // driver's string form, and null as empty.
                        objectEl.addElement("property").addAttribute("name", property.getPropertyName())
                                .addAttribute("datavalue", text(rs, property.getPropertyName(),
                                        property.getSqlDataType() == Types.DATE));
                    }
                }
            }
            return result;
        } catch (SQLException | NamingException e) {
            // SQL and naming failures are logged with the statement text and rethrown as
            // DAOException carrying the same message.
            log.warn("DAO query failed: " + sql, e);
            throw new DAOException(e.getMessage(), e);
        } finally {
            // Only a connection opened here is cleaned up; a caller's connection stays open for
            // the caller.
            if (conn == null) {
                ConnectionFactory.cleanUp(c, null, null);
            }
        }
    }

    /**
     * Statements run in document order on one connection; statuses match without case, and any
     * other status, such as unchanged, is skipped. A failure stops at that object, after the
     * statements before it have already run.
     */
    public void changeObjects(Document doc, Connection conn) throws DAOException {
        Connection c = conn;
        try {
            if (c == null) {
                c = ConnectionFactory.getConnection();
            }
            for (Element object : (List<Element>) doc.selectNodes("/data/object")) {
                String status = object.attributeValue("status");
                if ("create".equalsIgnoreCase(status)) {
                    insert(c, object);
                } else if ("modify".equalsIgnoreCase(status)) {
                    update(c, object);
                } else if ("remove".equalsIgnoreCase(status)) {
                    delete(c, object);
                }
            }
        } catch (SQLException | NamingException e) {
            log.warn("DAO save failed: " + e.getMessage());
            throw new DAOException(e.getMessage(), e);
        } finally {
            if (conn == null) {
                ConnectionFactory.cleanUp(c, null, null);
            }
        }
    }

    /**
     * Builds a create object with an empty id for the query's class; each property takes the
     * datavalue of the query's property of the same name, else empty text, and no database access
     * is made.
     */
    public Document getEmptyRow(Document query) throws DAOException {
        DAOClass daoClass = getDAOClass(className(query));
        Document result = classDocument(daoClass);
        Element object = result.getRootElement().addElement("object").addAttribute("name", daoClass.getClassName())
                .addAttribute("status", "create");
        object.addElement("id");
        for (DAOProperty property : daoClass.getAllProperties()) {
            // The XPath is built from the property name and reads the query's first object.
            String value = query.valueOf("/data/object/property[@name='" + property.getPropertyName() + "']/@datavalue");
            object.addElement("property").addAttribute("name", property.getPropertyName())
                    .addAttribute("datavalue", value == null ? "" : value);
        }
        return result;
    }

    public Document getRevisionInfo(String className, String id, String daytime) throws DAOException {
        DAOClass daoClass = getDAOClass(className);
        List<DAOProperty> keys = daoClass.getKeyProperties();
        // A null id is read as empty, which splits into no values, so it only passes the check for
        // a class without key properties; otherwise the value count must equal the key count, e.g.
        // A$7 needs two keys.
        List<String> values = daoClass.getId(id == null ? "" : id);
        if (values.size() != keys.size()) {
            throw new DAOException("Id " + id + " does not match the keys " + keys + " of class " + className);
        }
        Document result = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
        // The class element lists the revision columns, typed DATE by the _DATE suffix and STRING
        // otherwise, even when no row is found.
        Element classEl = result.getRootElement().addElement("class").addAttribute("name", className);
        try (Connection c = ConnectionFactory.getConnection()) {
            List<String> revision = revisionColumns(c, daoClass);
            for (String column : revision) {
                classEl.addElement("property").addAttribute("name", column)
                        .addAttribute("datatype", column.endsWith("_DATE") ? "DATE" : "STRING");
            }
            // A source without revision columns returns the class description only, without a
            // query.
            if (revision.isEmpty()) {
                return result;
            }
            List<Object> binds = new ArrayList<Object>();
            StringBuilder sql = new StringBuilder("select ").append(String.join(", ", revision)).append(" from ")
                    .append(daoClass.getSourceName()).append(" where ");
            // Each key becomes KEY = ? with its id part converted to the key's type.
            keyCondition(keys, values, sql, binds);
            DAOProperty daytimeProperty = daoClass.getProperty("DAYTIME");
            // DAYTIME narrows the row only when it is a property that is not a key; as a key it is
            // already part of the id.
            if (daytime != null && daytime.length() > 0 && daytimeProperty != null && !daytimeProperty.isKey()) {
                sql.append(" and DAYTIME = ?");
                binds.add(value(daytimeProperty, daytime));
            }
            try (PreparedStatement ps = prepare(c, sql.toString(), binds); ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is reported; with no row the document holds the
                // class element alone.
                if (rs.next()) {
                    Element object = result.getRootElement().addElement("object").addAttribute("name", className)
                            .addAttribute("status", "unchanged");
                    object.addElement("id").setText(id);
                    for (String column : revision) {
                        object.addElement("property").addAttribute("name", column)
                                .addAttribute("datavalue", text(rs, column, column.endsWith("_DATE")));
                    }
                }
            }
            return result;
        } catch (SQLException | NamingException e) {
            throw new DAOException(e.getMessage(), e);
        }
    }

    /**
     * Writes only properties that the class knows and that have no alias, since an alias is an
     * expression rather than a column; property elements of other names are ignored. Empty values
     * bind as null, dates as timestamps and numbers as BigDecimal.
     */
    private void insert(Connection conn, Element object) throws SQLException, DAOException {
        DAOClass daoClass = getDAOClass(object.attributeValue("name"));
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        for (Element property : (List<Element>) object.elements("property")) {
            DAOProperty daoProperty = daoClass.getProperty(property.attributeValue("name"));
            if (daoProperty != null && daoProperty.getAlias() == null) {
                columns.append(columns.length() > 0 ? ", " : "").append(daoProperty.getPropertyName());
                marks.append(marks.length() > 0 ? ", " : "").append("?");
                binds.add(value(daoProperty, property.attributeValue("datavalue")));
            }
        }
        execute(conn, "insert into " + daoClass.getSourceName() + " (" + columns + ") values (" + marks + ")", binds);
    }

    /**
     * Sets the properties whose status is create or modify; when no property has a status, every
     * property that is not a key.
     */
    private void update(Connection conn, Element object) throws SQLException, DAOException {
        DAOClass daoClass = getDAOClass(object.attributeValue("name"));
        // If any property element carries a status, only those marked modify or create are set;
        // otherwise every non-key property is. E.g. with A status=modify, B without status and key
        // K, only A is set; with no statuses, A and B are set and K is used only in the where
        // clause.
        boolean anyStatus = object.selectSingleNode("property[@status]") != null;
        StringBuilder sql = new StringBuilder("update ").append(daoClass.getSourceName()).append(" set ");
        List<Object> binds = new ArrayList<Object>();
        for (Element property : (List<Element>) object.elements("property")) {
            DAOProperty daoProperty = daoClass.getProperty(property.attributeValue("name"));
            String status = property.attributeValue("status");
            boolean changed = anyStatus ? "modify".equalsIgnoreCase(status) || "create".equalsIgnoreCase(status)
                    : daoProperty != null && !daoProperty.isKey();
            if (daoProperty != null && daoProperty.getAlias() == null && changed) {
                sql.append(binds.isEmpty() ? "" : ", ").append(daoProperty.getPropertyName()).append(" = ?");
                binds.add(value(daoProperty, property.attributeValue("datavalue")));
            }
        }
        // With nothing to set, no statement runs and the object is not checked against the
        // database.
        if (binds.isEmpty()) {
            return;
        }
        sql.append(" where ");
        // The key binds follow the set binds, matching the order of the ? marks in the statement.
        keyCondition(daoClass.getKeyProperties(), keyValues(daoClass, object), sql, binds);
        // An update count of zero means no row had that key, which is reported rather than
        // ignored.
        if (execute(conn, sql.toString(), binds) == 0) {
            throw new DAOException("No " + daoClass.getClassName() + " object with id " + object.elementText("id"));
        }
    }

    /**
     * Deletes by key; the update count is not checked, so a missing row passes without error.
     */
    private void delete(Connection conn, Element object) throws SQLException, DAOException {
        DAOClass daoClass = getDAOClass(object.attributeValue("name"));
        StringBuilder sql = new StringBuilder("delete from ").append(daoClass.getSourceName()).append(" where ");
        List<Object> binds = new ArrayList<Object>();
        keyCondition(daoClass.getKeyProperties(), keyValues(daoClass, object), sql, binds);
        execute(conn, sql.toString(), binds);
    }

    /** The key values of an object: from its id, or else from its key properties. */
    private List<Object> keyValues(DAOClass daoClass, Element object) throws DAOException {
        List<DAOProperty> keys = daoClass.getKeyProperties();
        // Without key properties no row could be named, so the write is refused rather than run
        // with an empty where clause.
        if (keys.isEmpty()) {
            throw new DAOException("Class " + daoClass.getClassName() + " has no key properties");
        }
        String id = object.elementText("id");
        List<Object> values = new ArrayList<Object>();
        // A non-empty id wins over the key properties; e.g. id A$7 with keys CODE (STRING) and SEQ
        // (NUMBER) gives "A" and BigDecimal 7.
        if (id != null && id.length() > 0) {
            List<String> parts = daoClass.getId(id);
            if (parts.size() != keys.size()) {
                throw new DAOException("Id " + id + " does not match the keys " + keys + " of class "
                        + daoClass.getClassName());
            }
            for (int i = 0; i < keys.size(); i++) {
                values.add(value(keys.get(i), parts.get(i)));
            }
        } else {
            // Without an id the key values come from the object's property elements of the key
            // names; a missing one is empty and binds as null.
            for (DAOProperty key : keys) {
                String value = object.valueOf("property[@name='" + key.getPropertyName() + "']/@datavalue");
                values.add(value(key, value));
            }
        }
        return values;
    }

    /**
     * values holds either id parts still as strings, which are converted to each key's type here,
     * or objects keyValues already converted, which pass unchanged; it needs at least as many
     * items as keys.
     */
    private void keyCondition(List<DAOProperty> keys, List<?> values, StringBuilder sql, List<Object> binds)
            throws DAOException {
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i > 0 ? " and " : "").append(keys.get(i).getPropertyName()).append(" = ?");
            Object value = values.get(i);
            binds.add(value instanceof String ? value(keys.get(i), (String) value) : value);
        }
    }

    /** Adds the filter of one query property that has a value. */
    private void addFilter(DAOClass daoClass, Element property, StringBuilder where, List<Object> binds)
            throws DAOException {
        String value = property.attributeValue("datavalue");
        // A property with no value adds no condition.
        if (value == null || value.length() == 0) {
            return;
        }
        String name = property.attributeValue("name");
        DAOProperty daoProperty = daoClass.getProperty(name);
        if (daoProperty == null) {
            throw new DAOException("Unknown property " + name + " of class " + daoClass.getClassName());
        }
        String operator = property.attributeValue("operator");
        // Trimming and upper-casing let in or " In " match IN.
        operator = operator == null || operator.trim().length() == 0 ? "=" : operator.trim().toUpperCase(Locale.ROOT);
        if (!OPERATORS.contains(operator)) {
            throw new DAOException("Unknown operator " + operator + " on property " + name);
        }
        // A where clause cannot use the select list's alias, so an aliased property filters on its
        // expression.
        String column = daoProperty.getAlias() != null ? daoProperty.getAlias() : daoProperty.getPropertyName();
        where.append(where.length() > 0 ? " and " : "").append(column).append(" ").append(operator).append(" ");
        // Each list item becomes one ? with a converted bind; an empty match list gives IN (null),
        // which keeps the SQL valid and matches no row.
        if ("IN".equals(operator)) {
            StringBuilder marks = new StringBuilder();
            Matcher m = LITERAL.matcher(value);
            while (m.find()) {
                marks.append(marks.length() > 0 ? ", " : "").append("?");
                binds.add(value(daoProperty, m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2)));
            }
            where.append("(").append(marks.length() > 0 ? marks : "null").append(")");
        } else {
            where.append("?");
            binds.add(value(daoProperty, value));
        }
    }

    /**
     * Converts text to the bind object of the property's type, with empty or null text as null.
     * Any conversion failure, including a date text too short to cut to 19 characters, becomes a
     * DAOException naming the value and property.
     */
    private Object value(DAOProperty property, String text) throws DAOException {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            switch (property.getSqlDataType()) {
            case Types.DATE:
                // A space between date and time is accepted as the ISO T; a 10-character date-only
                // text gets midnight, a 16-character text to the minute gets zero seconds, and
                // anything past 19 characters, such as fractions, is cut off.
                String iso = text.replace(' ', 'T');
                if (iso.length() == 10) {
                    iso += "T00:00:00";
                } else if (iso.length() == 16) {
                    iso += ":00";
                }
                return new Timestamp(new SimpleDateFormat(ISO).parse(iso.substring(0, 19)).getTime());
            case Types.NUMERIC:
                // NUMBER text is trimmed before parsing; STRING, BOOLEAN and any other type pass
                // the text through unchanged.
                return new BigDecimal(text.trim());
            default:
                return text;
            }
        } catch (Exception e) {
            throw new DAOException("Invalid value '" + text + "' for " + property.getPropertyName() + " ("
                    + property.getDataType() + ")", e);
        }
    }

    /**
     * Null reads as empty text; dates use the same ISO pattern that value parses, so a value read
     * here can be written back.
     */
    private static String text(ResultSet rs, String column, boolean date) throws SQLException {
        if (date) {
            Timestamp value = rs.getTimestamp(column);
            return value == null ? "" : new SimpleDateFormat(ISO).format(value);
        }
        String value = rs.getString(column);
        return value == null ? "" : value;
    }

    /**
     * Binds are set by position from 1 in list order, after the SQL and binds are logged at debug
     * level.
     */
    private static PreparedStatement prepare(Connection conn, String sql, List<Object> binds) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug(sql + " " + binds);
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < binds.size(); i++) {
            ps.setObject(i + 1, binds.get(i));
        }
        return ps;
    }

    /**
     * Returns the update count; the statement is closed before returning.
     */
    private static int execute(Connection conn, String sql, List<Object> binds) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, binds)) {
            return ps.executeUpdate();
        }
    }

    /** The revision columns that the class's source has. */
    private static List<String> revisionColumns(Connection conn, DAOClass daoClass) throws SQLException {
        Set<String> columns = new HashSet<String>();
        // The always-false condition returns no rows but still yields the source's column labels,
        // upper-cased for comparison with REVISION.
        try (PreparedStatement ps = conn.prepareStatement("select * from " + daoClass.getSourceName() + " where 1 = 0");
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i).toUpperCase(Locale.ROOT));
            }
        }
        List<String> revision = new ArrayList<String>();
        for (String[] column : REVISION) {
            // Revision columns that the class already maps as properties are left out so they are
            // not selected twice; the result keeps REVISION order.
            if (columns.contains(column[0]) && daoClass.getProperty(column[0]) == null) {
                revision.add(column[0]);
            }
        }
        return revision;
    }

    /**
     * The data/class skeleton shared by query results and the blank row: one property element per
     * property with its data type, keys marked required.
     */
    private static Document classDocument(DAOClass daoClass) {
        Document doc = DocumentHelper.createDocument(DocumentHelper.createElement("data"));
        Element classEl = doc.getRootElement().addElement("class").addAttribute("name", daoClass.getClassName());
        for (DAOProperty property : daoClass.getAllProperties()) {
            Element propertyEl = classEl.addElement("property").addAttribute("name", property.getPropertyName())
                    .addAttribute("datatype", property.getDataType());
            if (property.isKey()) {
                propertyEl.addAttribute("datarequired", "true");
            }
        }
        return doc;
    }

    private static String className(Document query) {
        Element classEl = (Element) dataClassXPath.selectSingleNode(query);
        // The class element's name wins even when it is absent, giving null, which getDAOClass
        // reports as an unknown class.
        return classEl != null ? classEl.attributeValue("name") : query.valueOf("/data/object/@name");
    }

    /**
     * Load errors from the metadata cache arrive as EJBException and are rewrapped so callers see
     * only DAOException; a null or unknown name also throws.
     */
    private static DAOClass getDAOClass(String className) throws DAOException {
        DAOClass daoClass;
        try {
            daoClass = className == null ? null : DaoMetaClassEJB.getInstance().getClassObject(className);
        } catch (EJBException e) {
            throw new DAOException(e.getMessage(), e);
        }
        if (daoClass == null) {
            throw new DAOException("Unknown class " + className);
        }
        return daoClass;
    }
}
