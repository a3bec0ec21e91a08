// Stand-in for the database's stored package EcDp_Objects (H2 alias ecdp_objects.GetObjName): the
// name of an object's version.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpObjects {

    /** The name of the object's version starting at startDate, or null. */
    public static String getObjName(Connection conn, String objectId, Timestamp startDate) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select object_name from objects where object_id = ? and start_date = ?")) {
            ps.setString(1, objectId);
            ps.setTimestamp(2, startDate);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
