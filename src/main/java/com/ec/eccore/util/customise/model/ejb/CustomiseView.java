/*
 * Gives access to customise properties by key, reading through a cache and loading from the
 * database on a miss. getProperties selects the matching keys in SQL, then fetches each one
 * through getProperty, so listed properties come from the same cache. createProperty inserts only
 * the definition row and then drops any cache entry under the new key.
 */
package com.ec.eccore.util.customise.model.ejb;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The customise properties: finds, lists and creates them. Loaded properties are kept in the
 * cache "EntityBeanCache".
 */
public class CustomiseView {

    private static final Logger log = Logger.getLogger(CustomiseView.class);

    public static final String CACHE_NAME = "EntityBeanCache";

    /**
     * Cache entries are keyed by this prefix followed by the property key.
     */
    private static final String CACHE_PREFIX = "CustomiseProperty:";

    /** The property of the key, from the cache or the database. */
    public CustomiseProperty getProperty(String key) throws NamingException, FinderException {
        // A null from the cache is treated as a miss and triggers a load.
        CustomiseProperty property = (CustomiseProperty) CacheMgr.get(CACHE_NAME, CACHE_PREFIX + key);
        if (property == null) {
            property = CustomiseProperty.load(key);
            if (property == null) {
                // An unknown key is not cached, so each lookup of it queries the database again.
                throw new ObjectNotFoundException("No customise property with key " + key);
            }
            CacheMgr.put(CACHE_NAME, CACHE_PREFIX + key, property);
        }
        return property;
    }

    /** The properties of a category and version type, ordered by key; a null argument matches all. */
    public List<CustomiseProperty> getProperties(String category, String type) {
        List<CustomiseProperty> properties = new ArrayList<CustomiseProperty>();
        // All keys are read before any getProperty call; those calls run while this method's
        // connection is still open, up to the finally block.
        List<String> keys = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("SELECT property_key FROM ec_customise_property"
                    + " WHERE (? IS NULL OR category = ?) AND (? IS NULL OR UPPER(version_type) = UPPER(?))"
                    + " ORDER BY property_key");
            // Each filter is bound twice, once for the IS NULL test and once for the comparison,
            // so a null category or type drops that condition. The type is compared ignoring case.
            ps.setString(1, category);
            ps.setString(2, category);
            ps.setString(3, type);
            ps.setString(4, type);
            rs = ps.executeQuery();
            while (rs.next()) {
                keys.add(rs.getString(1));
            }
            for (String key : keys) {
                properties.add(getProperty(key));
            }
        } catch (SQLException | NamingException | FinderException e) {
            log.error("Cannot list customise properties", e);
            throw new EJBException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
        return properties;
    }

    /** Creates the definition of a new property; an existing key is refused. */
    public void createProperty(String key, String label, String versionType, String dataType, String category,
            String defaultValue, String valueSet, String description) throws CreateException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("INSERT INTO ec_customise_property (property_key, label, version_type,"
                    + " data_type, category, default_value, value_set, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setString(1, key);
            ps.setString(2, label);
            ps.setString(3, versionType);
            ps.setString(4, dataType);
            ps.setString(5, category);
            ps.setString(6, defaultValue);
            ps.setString(7, valueSet);
            ps.setString(8, description);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Cannot create customise property " + key, e);
            // 23505 is the SQL-standard state for a unique-constraint violation, reported as a
            // duplicate key.
            if ("23505".equals(e.getSQLState())) {
                throw new DuplicateKeyException("Customise property " + key + " already exists");
            }
            throw new CreateException("Cannot create customise property " + key + ": " + e.getMessage());
        } catch (NamingException e) {
            // A failed connection lookup is wrapped without being logged.
            throw new CreateException("Cannot create customise property " + key + ": " + e.getMessage());
        } finally {
            ConnectionFactory.cleanUp(conn, ps, null);
        }
        // Reached only after a successful insert, since each failure path throws before it.
        CacheMgr.flush(CACHE_NAME, CACHE_PREFIX + key);
    }
}
