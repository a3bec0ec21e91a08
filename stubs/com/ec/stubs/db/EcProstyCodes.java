// Stand-in for the database's stored package ec_prosty_codes (H2 alias ec_prosty_codes.code_text).
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The texts of the codes in {@code prosty_codes}.
 */
public class EcProstyCodes {

    /** The text of a code of a code type, or null when there is no such code. */
    public static String codeText(Connection conn, String code, String codeType) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select code_text from prosty_codes where code = ? and code_type = ?")) {
            ps.setString(1, code);
            ps.setString(2, codeType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
