package com.ec.eccore.util.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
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
 * Hands out new connections from the data source bound in JNDI; the caller releases them. While a
 * thread runs business actions, it hands out the actions' own connection instead, so that all their
 * work is one transaction, as in the application server.
 */
public class ConnectionFactory {

    public static final String DATASOURCE_JNDI_NAME = "ECDataSource";

    private static final Logger log = Logger.getLogger(ConnectionFactory.class);

    private static final ThreadLocal<Connection> transaction = new ThreadLocal<Connection>();

    public static Connection getConnection() throws NamingException, SQLException {
        if (transaction.get() != null) {
            return transaction.get();
        }
        DataSource dataSource = InitialContext.doLookup(DATASOURCE_JNDI_NAME);
        return dataSource.getConnection();
    }

    /** A connection for the given user; all users share the one data source. */
    public static Connection getConnection(Principal principal) throws NamingException, SQLException {
        return getConnection();
    }

    /**
     * From now on this thread's getConnection calls hand out the connection, whose close() leaves it
     * open; null ends it.
     */
    public static void setTransaction(Connection conn) {
        if (conn == null) {
            transaction.remove();
            return;
        }
        transaction.set((Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        return null;
                    }
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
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
