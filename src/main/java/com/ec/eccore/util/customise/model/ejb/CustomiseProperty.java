/*
 * Holds one customise property read from three tables: its definition row, its dated system values
 * and its user and role values. The property is either SYSTEM or USER by version type. getValue
 * resolves system values by day, while the user lookups go from the user's own value to a role
 * value, then to the default. Every setter writes to the database first and then to the in-memory
 * maps, so a failed write leaves the object unchanged. Stored values are text, and toValue and
 * toText convert them by data type in both directions. A day of epoch zero, or the id EC_Default,
 * writes the default value instead of a system, user or role row.
 */
package com.ec.eccore.util.customise.model.ejb;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * One customise property: its definition, its default value, and either its dated system values
 * (version type SYSTEM) or its user and role values (version type USER). Values are typed by the
 * data type: String (string), Double (number) or java.sql.Date (date). The default value is the
 * system value at new Date(0) and the user value of the id EC_Default.
 */
public class CustomiseProperty {

    private static final Logger log = Logger.getLogger(CustomiseProperty.class);

    public static final String USER_DEFAULT_ID = "EC_Default";

    /**
     * Same pattern as DateHelper uses, so a date written by toText parses back through toValue.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    private String key;
    private String label;
    private String versionType;
    private String datatype;
    private String valueSet;
    private String description;
    /**
     * Typed by the data type, and null when the stored text is null, or empty for a non-string
     * type.
     */
    private Object defaultValue;
    /**
     * Sorted by date, so floorEntry can find the latest value dated at or before a day.
     */
    private final TreeMap<java.sql.Date, Object> systemValues = new TreeMap<java.sql.Date, Object>();
    private final TreeMap<String, Object> userValues = new TreeMap<String, Object>();
    private final TreeMap<String, Object> roleValues = new TreeMap<String, Object>();

    /** Reads the property and its values; null when there is no property of the key. */
    static CustomiseProperty load(String key) throws NamingException {
        // One connection serves all three queries and is handed to cleanUp only in the finally
        // block.
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("SELECT label, version_type, data_type, default_value, value_set,"
                    + " description FROM ec_customise_property WHERE property_key = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // An unknown key gives null, which CustomiseView turns into ObjectNotFoundException;
            // the finally block still runs.
            if (!rs.next()) {
                return null;
            }
            CustomiseProperty property = new CustomiseProperty();
            property.key = key;
            property.label = rs.getString(1);
            property.versionType = rs.getString(2);
            property.datatype = rs.getString(3);
            // Needs datatype set on the line above, because toValue converts by it.
            property.defaultValue = property.toValue(rs.getString(4));
            property.valueSet = rs.getString(5);
            property.description = rs.getString(6);
            ConnectionFactory.cleanUp(ps, rs);

            ps = conn.prepareStatement("SELECT daytime, pref_value FROM ec_customise_system_value WHERE property_key = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The key keeps the timestamp's full milliseconds, time of day included, and
                // floorEntry compares on them.
                property.systemValues.put(new java.sql.Date(rs.getTimestamp(1).getTime()),
                        property.toValue(rs.getString(2)));
            }
            ConnectionFactory.cleanUp(ps, rs);

            ps = conn.prepareStatement("SELECT usertype, id, pref_value FROM ec_customise_user_value WHERE property_key = ?");
            ps.setString(1, key);
            rs = ps.executeQuery();
            // Rows whose usertype is ROLE go to roleValues and every other usertype to userValues.
            // A later row with the same id replaces an earlier one.
            while (rs.next()) {
                ("ROLE".equals(rs.getString(1)) ? property.roleValues : property.userValues)
                        .put(rs.getString(2), property.toValue(rs.getString(3)));
            }
            return property;
        } catch (SQLException e) {
            log.error("Cannot load customise property " + key, e);
            throw new EJBException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getVersionType() {
        return versionType;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getValueSet() {
        return valueSet;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the same object as getDefaultValue; no conversion is done.
     */
    public Object getDefaultValuePresentation() {
        return defaultValue;
    }

    /** System values by the date they are valid from. */
    public TreeMap getSystemValueMap() {
        // Returns the internal map itself, so a caller's change alters this property's values.
        return systemValues;
    }

    public TreeMap getSystemValueMapPresentation() {
        return systemValues;
    }

    /** User values by user id. */
    public TreeMap getUserValueMap() {
        return userValues;
    }

    public TreeMap getUserValueMapPresentation() {
        return userValues;
    }

    /** Role values by role id. */
    public TreeMap getRoleValueMap() {
        return roleValues;
    }

    public TreeMap getRoleValueMapPresentation() {
        return roleValues;
    }

    /**
     * The system value valid at the day: the latest value dated at or before it, else the default.
     * A USER property gives the session user's value.
     */
    public Object getValue(java.sql.Date day) {
        // Any version type other than SYSTEM ignores the day and resolves the session user's
        // value.
        if (!isSystem()) {
            return effectiveUserValue(ECSessionContext.getUserId());
        }
        // Example: with values at days D1 < D2, a day between them gives D1's value, and a day
        // before D1, or a null day, gives the default.
        Map.Entry<java.sql.Date, Object> entry = day == null ? null : systemValues.floorEntry(day);
        return entry == null ? defaultValue : entry.getValue();
    }

    /** The value at the day as text (dates as ISO text); null when there is none. */
    public String getValueString(java.sql.Date day) {
        // A date becomes ISO text and a number its Double text, so 5 reads back as "5.0".
        return toText(getValue(day));
    }

    /** The value for the session user now: today's system value, or the user's own value. */
    public String getValueString() {
        // The current time includes the time of day, so any system value keyed at or before this
        // moment counts.
        return getValueString(new java.sql.Date(System.currentTimeMillis()));
    }

    /**
     * The value of a user or role id: its own value, else the value of the user's fallback role,
     * else the default.
     */
    public Object getUserValue(String userOrRoleId) throws PropertyIsNotAUserTypeException {
        // Unlike getValue, this refuses a property that is not USER instead of resolving it.
        checkUser();
        return effectiveUserValue(userOrRoleId);
    }

    /** The value of the session user. */
    public Object getUserValue() throws PropertyIsNotAUserTypeException {
        // With no session user id, effectiveUserValue returns the default value.
        return getUserValue(ECSessionContext.getUserId());
    }

    /** The first role (by id) of the session user that has a value of this property, or null. */
    public Object getFallBackRole() {
        // The result is the role id String or null, not the role's value.
        return fallBackRole(ECSessionContext.getUserId());
    }

    public boolean userOverrideExistsFor(Object userId) {
        // Looks only at the user's own values, not at role values; a null id gives false.
        return userId != null && userValues.containsKey(userId);
    }

    /**
     * All four system setters end in setSystemValue, which checks the type and converts the value.
     */
    public void setValue(java.sql.Date day, Double value) throws PropertyIsNotASystemTypeException {
        setSystemValue(day, value);
    }

    public void setValue(java.sql.Date day, String value) throws PropertyIsNotASystemTypeException {
        setSystemValue(day, value);
    }

    public void removeValue(java.sql.Date day) throws PropertyIsNotASystemTypeException {
        checkSystem();
        // day must not be null, since getTime is called on it. The row is deleted first, then the
        // map entry with the same millisecond key.
        update("DELETE FROM ec_customise_system_value WHERE property_key = ? AND daytime = ?", key,
                new Timestamp(day.getTime()));
        systemValues.remove(day);
    }

    public void setValue(String userId, Double value) throws PropertyIsNotAUserTypeException {
        setUserValue(userId, value, false);
    }

    public void setValue(String userId, String value) throws PropertyIsNotAUserTypeException {
        setUserValue(userId, value, false);
    }

    /**
     * With isRole false this acts like the two-argument setValue and writes a user value.
     */
    public void setValue(String roleId, Double value, boolean isRole) throws PropertyIsNotAUserTypeException {
        setUserValue(roleId, value, isRole);
    }

    public void setValue(String roleId, String value, boolean isRole) throws PropertyIsNotAUserTypeException {
        setUserValue(roleId, value, isRole);
    }

    /** Removes the user and the role value of the id. */
    public void removeValue(String userOrRoleId) throws PropertyIsNotAUserTypeException {
        checkUser();
        // The delete has no usertype condition, so it removes the USER and ROLE rows of the id
        // together; both maps are cleared to match.
        update("DELETE FROM ec_customise_user_value WHERE property_key = ? AND id = ?", key, userOrRoleId);
        userValues.remove(userOrRoleId);
        roleValues.remove(userOrRoleId);
    }

    private boolean isSystem() {
        // Compared ignoring case; a null version type is not SYSTEM.
        return "SYSTEM".equalsIgnoreCase(versionType);
    }

    private void checkSystem() throws PropertyIsNotASystemTypeException {
        if (!isSystem()) {
            throw new PropertyIsNotASystemTypeException("Property " + key + " is not a system type");
        }
    }

    private void checkUser() throws PropertyIsNotAUserTypeException {
        // A type that is neither SYSTEM nor USER fails both checks, so none of the setters can
        // write to it.
        if (!"USER".equalsIgnoreCase(versionType)) {
            throw new PropertyIsNotAUserTypeException("Property " + key + " is not a user type");
        }
    }

    /**
     * Order of lookup: the id's own user value, then a role value under the same id, then the
     * first role of the user that has a value, then the default. containsKey is used so that a
     * stored null is returned as null rather than falling through.
     */
    private Object effectiveUserValue(String id) {
        if (id == null) {
            return defaultValue;
        }
        if (userValues.containsKey(id)) {
            return userValues.get(id);
        }
        if (roleValues.containsKey(id)) {
            return roleValues.get(id);
        }
        String role = fallBackRole(id);
        // A non-null role always has an entry in roleValues, since fallBackRole returns only such
        // ids.
        return role != null ? roleValues.get(role) : defaultValue;
    }

    private String fallBackRole(String userId) {
        // With no role values no role could match, so the database query is skipped.
        if (userId == null || roleValues.isEmpty()) {
            return null;
        }
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            // Ordering by role_id makes the chosen fallback the lowest role id that has a value,
            // and the same on every call.
            ps = conn.prepareStatement("SELECT role_id FROM t_basis_userrole WHERE user_id = ? ORDER BY role_id");
            ps.setString(1, userId);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (roleValues.containsKey(rs.getString(1))) {
                    return rs.getString(1);
                }
            }
            return null;
        } catch (SQLException | NamingException e) {
            log.error("Cannot read the roles of " + userId, e);
            throw new EJBException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }

    /**
     * The value goes through toText and then toValue, so it is stored and held as the data type.
     * For example, "12" on a number property becomes 12.0 and is stored as "12.0". A non-numeric
     * text throws NumberFormatException before any write.
     */
    private void setSystemValue(java.sql.Date day, Object value) throws PropertyIsNotASystemTypeException {
        checkSystem();
        Object typed = toValue(toText(value));
        // A day of epoch zero stands for the default value, which is kept in the definition row.
        if (day.getTime() == 0) {
            update("UPDATE ec_customise_property SET default_value = ? WHERE property_key = ?", toText(typed), key);
            defaultValue = typed;
            return;
        }
        // MERGE with KEY inserts the row, or replaces the one with the same property and day.
        update("MERGE INTO ec_customise_system_value (property_key, daytime, pref_value) KEY (property_key, daytime)"
                + " VALUES (?, ?, ?)", key, new Timestamp(day.getTime()), toText(typed));
        systemValues.put(day, typed);
    }

    private void setUserValue(String id, Object value, boolean isRole) throws PropertyIsNotAUserTypeException {
        checkUser();
        Object typed = toValue(toText(value));
        // EC_Default sets the default value whether or not isRole is set.
        if (USER_DEFAULT_ID.equals(id)) {
            update("UPDATE ec_customise_property SET default_value = ? WHERE property_key = ?", toText(typed), key);
            defaultValue = typed;
            return;
        }
        // The usertype written here is what load reads back to choose roleValues or userValues.
        String userType = isRole ? "ROLE" : "USER";
        update("MERGE INTO ec_customise_user_value (property_key, usertype, id, pref_value) KEY (property_key, usertype, id)"
                + " VALUES (?, ?, ?, ?)", key, userType, id, toText(typed));
        (isRole ? roleValues : userValues).put(id, typed);
    }

    /**
     * Each call takes its own connection, and parameters are bound in order with setObject, so
     * Timestamp and String values keep their JDBC types.
     */
    private void update(String sql, Object... params) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException | NamingException e) {
            log.error("Cannot save customise property " + key, e);
            throw new EJBException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, null);
        }
    }

    /** The stored text as a value of the data type. */
    private Object toValue(String text) {
        // An empty text stays "" only for the string type; for number, date or other types it
        // means no value.
        if (text == null || ("".equals(text) && !"string".equalsIgnoreCase(datatype))) {
            return null;
        }
        if ("number".equalsIgnoreCase(datatype)) {
            // Text that is not a number throws the unchecked NumberFormatException.
            return Double.valueOf(text);
        }
        if ("date".equalsIgnoreCase(datatype)) {
            try {
                // The text must match the ISO pattern exactly, since DateHelper parses strictly.
                return DateHelper.toDate(text);
            } catch (ParseException e) {
                throw new EJBException("Value " + text + " of " + key + " is not a date", e);
            }
        }
        // The string type, a null type or any unknown type returns the text unchanged.
        return text;
    }

    private static String toText(Object value) {
        // java.sql.Date is a java.util.Date, so system dates and date values both take this
        // branch, formatted in the JVM's default time zone.
        if (value instanceof java.util.Date) {
            return new SimpleDateFormat(ISO).format((java.util.Date) value);
        }
        return value == null ? null : value.toString();
    }
}
