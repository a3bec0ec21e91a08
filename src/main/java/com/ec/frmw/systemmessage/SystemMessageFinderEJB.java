/*
 * Returns the keys of stored system messages, read from the system_message table through
 * ConnectionFactory. Both public finders build their SQL and pass it, with any bind values, to
 * find. find runs the query and turns the message number in the first column of each row into a
 * SystemMessagePK. SQL and naming failures are rethrown as EJBException, so callers face one
 * unchecked error type.
 */
package com.ec.frmw.systemmessage;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.naming.NamingException;

/**
 * Finds the keys of the stored system messages.
 */
public class SystemMessageFinderEJB {

    public static final String JNDI_APP_NAME = "SystemMessageFinderEJB";

    /**
     * Oracle-style to_date mask, already wrapped in single quotes so it can be pasted straight
     * into SQL; the double-quoted T is a literal separator between the date part and the 24-hour
     * time.
     */
    private static final String ISO = "'YYYY-MM-DD\"T\"HH24:MI:SS'";

    /** All messages. */
    public Collection<SystemMessagePK> ejbFindMessages() {
        return find("select message_no from system_message order by message_no");
    }

    /** The messages last updated between the two ISO dates, both included. */
    public Collection<SystemMessagePK> ejbFindMessages(String fromDate, String toDate) {
        // Both dates go in as bind parameters, and between includes both ends; if fromDate is
        // later than toDate, no row matches and the result is empty.
        return find("select message_no from system_message where last_updated_date between to_date(?, " + ISO
                + ") and to_date(?, " + ISO + ") order by message_no", fromDate, toDate);
    }

    private Collection<SystemMessagePK> find(String sql, String... values) {
        Collection<SystemMessagePK> keys = new ArrayList<SystemMessagePK>();
        // try-with-resources closes the statement and then the connection, whether the query
        // succeeds or throws.
        try (Connection conn = ConnectionFactory.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds to the first placeholder; the
                // number of values must match the placeholders in sql.
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The configuration key is fetched again for every row and passed to the key,
                    // which does not keep it.
                    keys.add(new SystemMessagePK(rs.getInt(1), ConnectionFactory.getConfigKey()));
                }
            }
        } catch (SQLException | NamingException e) {
            throw new EJBException("Cannot find system messages", e);
        }
        // No matching rows gives an empty list, never null.
        return keys;
    }
}
