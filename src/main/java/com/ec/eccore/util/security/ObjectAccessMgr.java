package com.ec.eccore.util.security;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The access records of each role, cached in CacheMgr under the role id; flushed when a role's
 * access or a user's roles change, so that the change takes effect at once.
 */
public class ObjectAccessMgr {

    private static final Logger log = Logger.getLogger(ObjectAccessMgr.class);

    public static final String ROLE_CACHE = "ObjectAccessMgr.roleAccess";

    /** Drops the cached access records of the role; a null role drops nothing. */
    public static void flushRoleCache(String roleId) {
        if (roleId != null) {
            CacheMgr.flush(ROLE_CACHE, roleId);
        }
    }

    /** Drops the cached access records of each role of the user; all of them if those cannot be read. */
    public static void flushRoleCacheForUser(String userId) {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("select role_id from t_basis_userrole where user_id = ?");
            ps.setString(1, userId);
            rs = ps.executeQuery();
            while (rs.next()) {
                flushRoleCache(rs.getString(1));
            }
        } catch (NamingException | SQLException e) {
            log.error("Cannot read the roles of " + userId + ", flushing the access of every role", e);
            CacheMgr.flush(ROLE_CACHE);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }
}
