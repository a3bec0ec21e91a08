// Stand-in for the database's stored package ECDP_GROUPS (H2 alias ecdp_groups.isChild): answers
// from the group relations in TV_GROUPS.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class EcDpGroups {

    /**
     * 'Y' when the object is the navigator object or lies under it in the group model of the given
     * type at the daytime, else 'N'.
     */
    public static String isChild(Connection conn, String groupType, String className, String objectId,
            Timestamp daytime, String navClassName, String navObjectId) throws SQLException {
        try (PreparedStatement parent = conn.prepareStatement("SELECT parent_class_name, parent_object_id FROM tv_groups"
                + " WHERE group_type = ? AND class_name = ? AND object_id = ? AND daytime <= ?"
                + " AND (end_date IS NULL OR end_date > ?)")) {
            for (int depth = 0; className != null && depth < 100; depth++) {
                if (className.equals(navClassName) && objectId.equals(navObjectId)) {
                    return "Y";
                }
                parent.setString(1, groupType);
                parent.setString(2, className);
                parent.setString(3, objectId);
                parent.setTimestamp(4, daytime);
                parent.setTimestamp(5, daytime);
                try (ResultSet rs = parent.executeQuery()) {
                    className = rs.next() ? rs.getString(1) : null;
                    objectId = className == null ? null : rs.getString(2);
                }
            }
        }
        return "N";
    }
}
