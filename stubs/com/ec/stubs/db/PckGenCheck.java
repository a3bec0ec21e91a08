// Stand-in for the database's stored package PCK_GEN_CHECK (H2 alias pck_gen_check.run_check): runs
// the check rules of a check group over a period and logs each object that breaks a rule.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PckGenCheck {

    /**
     * Runs every rule of the group between the two dates: its CHECK_SQL, with the dates bound to
     * its two parameters, selects the OBJECT_ID and DAYTIME of the objects that break it. The
     * open logs of the group in the period are replaced by the new findings. Only the dates and
     * the group of the nine arguments are used.
     */
    public static void runCheck(Connection conn, Timestamp from, Timestamp to, String p3, String p4, String p5,
            String group, String p7, String p8, String p9) throws SQLException {
        try (PreparedStatement delete = conn.prepareStatement("DELETE FROM ctrl_check_log WHERE check_group = ?"
                + " AND daytime BETWEEN ? AND ? AND status NOT IN ('Y', 'FIXED')")) {
            delete.setString(1, group);
            delete.setTimestamp(2, from);
            delete.setTimestamp(3, to);
            delete.executeUpdate();
        }
        try (PreparedStatement rules = conn.prepareStatement(
                "SELECT check_id, severity_level, class_name, check_sql FROM ctrl_check_rule WHERE check_group = ?");
                PreparedStatement log = conn.prepareStatement("INSERT INTO ctrl_check_log"
                        + " (daytime, check_group, check_id, severity_level, status, class_name, object_id)"
                        + " VALUES (?, ?, ?, ?, 'N', ?, ?)")) {
            rules.setString(1, group);
            try (ResultSet rule = rules.executeQuery()) {
                while (rule.next()) {
                    try (PreparedStatement check = conn.prepareStatement(rule.getString("check_sql"))) {
                        check.setTimestamp(1, from);
                        check.setTimestamp(2, to);
                        try (ResultSet breach = check.executeQuery()) {
                            while (breach.next()) {
                                log.setTimestamp(1, breach.getTimestamp("daytime"));
                                log.setString(2, group);
                                log.setString(3, rule.getString("check_id"));
                                log.setString(4, rule.getString("severity_level"));
                                log.setString(5, rule.getString("class_name"));
                                log.setString(6, breach.getString("object_id"));
                                log.executeUpdate();
                            }
                        }
                    }
                }
            }
        }
    }
}
