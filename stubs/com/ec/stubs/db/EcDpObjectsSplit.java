// Stand-in for the database's stored package EcDp_Objects_Split (H2 alias EcDp_Objects_Split.VALIDATESHARE).
package com.ec.stubs.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * VALIDATESHARE(ownerId, daytime, className, fluidType): raises an error when the split shares of
 * the owner's objects of the class and fluid type valid at the daytime do not add up to 1 (100 %).
 */
public class EcDpObjectsSplit {

    public static void validateShare(Connection conn, String ownerId, Timestamp daytime, String className,
            String fluidType) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("select count(*), sum(split_share) from objects_split "
                + "where owner_id = ? and class_name = ? and nvl(fluid_type, '-') = nvl(?, nvl(fluid_type, '-')) "
                + "and daytime <= ? and (end_date is null or end_date > ?)")) {
            stmt.setString(1, ownerId);
            stmt.setString(2, className);
            stmt.setString(3, fluidType);
            stmt.setTimestamp(4, daytime);
            stmt.setTimestamp(5, daytime);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                BigDecimal sum = rs.getBigDecimal(2);
                if (rs.getInt(1) > 0 && sum.compareTo(BigDecimal.ONE) != 0) {
                    throw new SQLException("The shares of " + ownerId + " at " + daytime.toLocalDateTime() + " add up to "
                            + sum.movePointRight(2).stripTrailingZeros().toPlainString() + " %, not 100 %", "72000", 20000);
                }
            }
        }
    }
}
