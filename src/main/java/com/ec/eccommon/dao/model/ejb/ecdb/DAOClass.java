package com.ec.eccommon.dao.model.ejb.ecdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A DAO class: its source table or view and its properties, key properties first in key order.
 * An object id is its key values joined by {@link #ID_SEPARATOR}.
 */
public class DAOClass {

    public static final String ID_SEPARATOR = "$";

    private final String className;
    private final String sourceName;
    private final List<DAOProperty> properties;

    public DAOClass(String className, String sourceName, List<DAOProperty> properties) {
        this.className = className;
        this.sourceName = sourceName;
        this.properties = properties;
    }

    public String getClassName() {
        return className;
    }

    public String getSourceName() {
        return sourceName;
    }

    public List<DAOProperty> getAllProperties() {
        return properties;
    }

    public List<DAOProperty> getKeyProperties() {
        List<DAOProperty> keys = new ArrayList<DAOProperty>();
        for (DAOProperty property : properties) {
            if (property.isKey()) {
                keys.add(property);
            }
        }
        return keys;
    }

    /** The property of that name (ignoring case), or null. */
    public DAOProperty getProperty(String name) {
        for (DAOProperty property : properties) {
            if (property.getPropertyName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /** The key values of an object id, in key order; none for an empty id. */
    public List<String> getId(String id) {
        if (id.isEmpty()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(id.split(Pattern.quote(ID_SEPARATOR), -1)));
    }

    /** The object id of the current row: its key columns' values joined. */
    public String getKey(ResultSet rs) throws SQLException {
        return makeId(rs, getKeyProperties());
    }

    static String makeId(ResultSet rs, List<DAOProperty> keys) throws SQLException {
        StringBuilder id = new StringBuilder();
        for (DAOProperty key : keys) {
            if (id.length() > 0) {
                id.append(ID_SEPARATOR);
            }
            String value = rs.getString(key.getPropertyName());
            id.append(value == null ? "" : value);
        }
        return id.toString();
    }
}
