package com.ec.eccore.util.sql;

import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Hands out new connections from the data source bound in JNDI; the caller releases them.
 */
public class ConnectionFactory {

    public static final String DATASOURCE_JNDI_NAME = "ECDataSource";

    private static final Logger log = Logger.getLogger(ConnectionFactory.class);

    public static Connection getConnection() throws NamingException, SQLException {
        DataSource dataSource = InitialContext.doLookup(DATASOURCE_JNDI_NAME);
        return dataSource.getConnection();
    }

    /** A connection for the given user; all users share the one data source. */
    public static Connection getConnection(Principal principal) throws NamingException, SQLException {
        return getConnection();
    }

    /** The key of the database configuration that the connections come from. */
    public static String getConfigKey() {
        return DATASOURCE_JNDI_NAME;
    }

    /** Closes every resource that is not null; a failure to close is logged. */
    public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
        cleanUp(stmt, rs);
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.warn("Cannot close connection", e);
            }
        }
    }

    public static void cleanUp(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.warn("Cannot close statement", e);
        }
    }
}
