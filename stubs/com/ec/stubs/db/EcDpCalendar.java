// Stand-in for the database's stored package EcDp_Calendar (an H2 alias, see schema.sql).
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Working-day arithmetic on the calendar collections of {@code calendar_working_day}.
 */
public class EcDpCalendar {

    /**
     * The offset-th working day of the collection after the reference date (offset above 0), or
     * before it (offset below 0); the reference date itself for 0. Null when the calendar holds no
     * such day.
     */
    public static Timestamp getCollWorkingDaysDate(Connection conn, String collId, Timestamp refDate, int offset)
            throws SQLException {
        if (offset == 0) {
            return refDate;
        }
        String sql = offset > 0
                ? "SELECT daytime FROM calendar_working_day WHERE calendar_coll_id = ? AND daytime > ?"
                        + " ORDER BY daytime OFFSET ? ROWS FETCH NEXT 1 ROWS ONLY"
                : "SELECT daytime FROM calendar_working_day WHERE calendar_coll_id = ? AND daytime < ?"
                        + " ORDER BY daytime DESC OFFSET ? ROWS FETCH NEXT 1 ROWS ONLY";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, collId);
            stmt.setTimestamp(2, refDate);
            stmt.setInt(3, Math.abs(offset) - 1);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getTimestamp(1) : null;
            }
        }
    }
}
