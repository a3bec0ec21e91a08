// Stand-in for the database's stored package ecdp_language (an H2 alias, see schema.sql).
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Translates texts through the translation tables {@code t_basis_language_source} and
 * {@code t_basis_language_target}.
 */
public class EcDpLanguage {

    /** The text's translation into the language, or the text itself when there is none. */
    public static String translate(Connection conn, String text, String language) throws SQLException {
        if (text == null) {
            return null;
        }
        try (PreparedStatement stmt = conn.prepareStatement("SELECT t.target FROM t_basis_language_source s,"
                + " t_basis_language_target t WHERE t.source_id = s.source_id AND s.source = ? AND t.language_id = ?")) {
            stmt.setString(1, text);
            stmt.setString(2, language);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getString(1) != null ? rs.getString(1) : text;
            }
        }
    }
}
