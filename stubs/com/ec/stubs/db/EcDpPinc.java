// Stand-in for the database's stored package EcDp_Pinc (H2 alias EcDp_Pinc.GENERATEREPORT).
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * GENERATEREPORT(type, daytime, appReport, x [, tag | objectType, filter | objectType, filter, filter]):
 * writes the report of the given type at the daytime into CTRL_PINC_REPORT: the release tag, the
 * application list handed in, and the database's tables and views whose type and name match.
 */
public class EcDpPinc {

    public static void generateReport(Connection conn, String type, Timestamp daytime, String appReport, String x)
            throws SQLException {
        write(conn, type, daytime, appReport, null, "%", "%", "%");
    }

    public static void generateReport(Connection conn, String type, Timestamp daytime, String appReport, String x,
            String tag) throws SQLException {
        write(conn, type, daytime, appReport, tag, "%", "%", "%");
    }

    public static void generateReport(Connection conn, String type, Timestamp daytime, String appReport, String x,
            String objectType, String filter) throws SQLException {
        write(conn, type, daytime, appReport, null, objectType, filter, "%");
    }

    public static void generateReport(Connection conn, String type, Timestamp daytime, String appReport, String x,
            String objectType, String filter, String filter2) throws SQLException {
        write(conn, type, daytime, appReport, null, objectType, filter, filter2);
    }

    private static void write(Connection conn, String type, Timestamp daytime, String appReport, String tag,
            String objectType, String filter, String filter2) throws SQLException {
        StringBuilder report = new StringBuilder("PInC report " + type + " at " + daytime.toLocalDateTime() + "\n");
        if (tag != null) {
            report.append("Release tag: ").append(tag).append("\n");
        }
        if (appReport != null && !appReport.trim().isEmpty()) {
            report.append(appReport.trim()).append("\n");
        }
        try (PreparedStatement stmt = conn.prepareStatement("select object_type, table_name from (select "
                + "case table_type when 'BASE TABLE' then 'TABLE' else table_type end object_type, table_name "
                + "from information_schema.tables where table_schema = 'PUBLIC') "
                + "where object_type like ? and table_name like upper(?) and table_name like upper(?) "
                + "order by object_type, table_name")) {
            stmt.setString(1, objectType == null ? "%" : objectType);
            stmt.setString(2, filter == null ? "%" : filter);
            stmt.setString(3, filter2 == null ? "%" : filter2);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    report.append(rs.getString(1)).append(" - ").append(rs.getString(2)).append("\n");
                }
            }
        }
        try (PreparedStatement stmt = conn.prepareStatement("delete from ctrl_pinc_report where daytime = ? and report_type = ?")) {
            stmt.setTimestamp(1, daytime);
            stmt.setString(2, type);
            stmt.executeUpdate();
        }
        try (PreparedStatement stmt = conn.prepareStatement(
                "insert into ctrl_pinc_report (daytime, report_type, report_text) values (?, ?, ?)")) {
            stmt.setTimestamp(1, daytime);
            stmt.setString(2, type);
            stmt.setString(3, report.toString());
            stmt.executeUpdate();
        }
    }
}
