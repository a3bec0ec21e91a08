// Stand-in for the database's stored package ec_t_preferanse (H2 alias ec_t_preferanse.pref_verdi):
// the value of a preference in t_preferanse.
package com.ec.stubs.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EcTPreferanse {

    /** The value of the preference, or null. */
    public static String prefVerdi(Connection conn, String prefId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("select pref_verdi from t_preferanse where pref_id = ?")) {
            ps.setString(1, prefId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
