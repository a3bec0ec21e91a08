package com.ec.eccommon.dao.model.ejb.navigator;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Navigator look-ups shared by the navigator screens.
 */
public class NavigatorModel {

    private static final Logger log = Logger.getLogger(NavigatorModel.class);

    /**
     * The class whose objects a business function's profile selects (bf_profile_setup), or null
     * when the business function has no profile.
     */
    public static String getProfileClassName(String bfCode) throws SQLException, NamingException {
        String className = null;
        try (Connection conn = ConnectionFactory.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(
                        "select class_name from bf_profile_setup where bf_code = ? order by profile_code")) {
            pstmt.setString(1, bfCode);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    className = rs.getString(1);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Profile class of " + bfCode + ": " + className);
        }
        return className;
    }
}
