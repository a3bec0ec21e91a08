/*
 * Loads a DAO class's properties from dao_meta through one shared instance and caches each loaded
 * class under its name. Callers reach it through getInstance and getClassObject, which consult the
 * cache before querying the table.
 */
package com.ec.eccommon.dao.model.ejb.ecdb;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Reads DAO classes from the dao_meta table and keeps them in the "EntityBeanCache", keyed by
 * class name, until that entry is flushed.
 */
public class DaoMetaClassEJB {

    public static final String CACHE_NAME = "EntityBeanCache";

    private static final Logger log = Logger.getLogger(DaoMetaClassEJB.class);
    private static final DaoMetaClassEJB instance = new DaoMetaClassEJB();

    /**
     * Key rows come first, then sort_order and name, which gives DAOClass its key order; the
     * layout of object ids depends on it.
     */
    private static final String SQL = "select property_name, source_name, is_key, data_type, alias, presentation,"
            + " view_translate from dao_meta where class_name = ?"
            + " order by case when is_key = 'Y' then 0 else 1 end, sort_order, property_name";

    public static DaoMetaClassEJB getInstance() {
        return instance;
    }

    /** The class of that name, or null when dao_meta has no rows for it. */
    public DAOClass getClassObject(String className) {
        DAOClass daoClass = (DAOClass) CacheMgr.get(CACHE_NAME, className);
        // Only found classes are cached, so a name with no rows is queried again on each call.
        if (daoClass == null) {
            daoClass = load(className);
            if (daoClass != null) {
                CacheMgr.put(CACHE_NAME, className, daoClass);
            }
        }
        return daoClass;
    }

    private DAOClass load(String className) {
        log.debug("Loading DAO class " + className);
        // Uses its own connection, closed by try-with-resources, independent of any caller's
        // connection.
        try (Connection conn = ConnectionFactory.getConnection(); PreparedStatement ps = conn.prepareStatement(SQL)) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                String sourceName = null;
                List<DAOProperty> properties = new ArrayList<DAOProperty>();
                while (rs.next()) {
                    // Every row carries a source name and the last row's value is kept; no rows
                    // leaves it null, meaning the class does not exist.
                    sourceName = rs.getString("source_name");
                    properties.add(new DAOProperty(rs.getString("property_name"), rs.getString("data_type"),
                            "Y".equalsIgnoreCase(rs.getString("is_key")), rs.getString("alias"),
                            rs.getString("presentation"), "Y".equalsIgnoreCase(rs.getString("view_translate"))));
                }
                return sourceName == null ? null : new DAOClass(className, sourceName, properties);
            }
        } catch (SQLException | NamingException e) {
            // Database and naming failures surface as the unchecked EJBException, which DAO
            // callers rewrap as DAOException.
            throw new EJBException("Cannot read dao_meta for " + className + ": " + e.getMessage(), e);
        }
    }
}
