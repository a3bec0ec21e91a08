// Stand-in for the database's stored package EcDp_System_Key (H2 alias
// EcDp_System_Key.assignNextNumber): hands out the next number of a table from the assign_id
// counters, in the caller's transaction.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class EcDpSystemKey {

    /**
     * assignNextNumber(table IN, number OUT): the row's second column holds the OUT value, which
     * is how H2 returns OUT parameters of a call.
     */
    public static ResultSet assignNextNumber(Connection conn, String tableName, Integer number) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("TABLE_NAME", Types.VARCHAR, 32, 0);
        rs.addColumn("MAX_ID", Types.INTEGER, 10, 0);
        if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
            return rs;
        }
        try (PreparedStatement update = conn.prepareStatement(
                "update assign_id set max_id = max_id + 1 where table_name = ?")) {
            update.setString(1, tableName);
            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = conn.prepareStatement(
                        "insert into assign_id (table_name, max_id) values (?, 1)")) {
                    insert.setString(1, tableName);
                    insert.executeUpdate();
                }
            }
        }
        try (PreparedStatement select = conn.prepareStatement("select max_id from assign_id where table_name = ?")) {
            select.setString(1, tableName);
            try (ResultSet max = select.executeQuery()) {
                max.next();
                rs.addRow(tableName, max.getInt(1));
            }
        }
        return rs;
    }
}
