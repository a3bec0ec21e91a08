/*
 * Reduces the given principal name to a bare user id once, at construction, and then checks
 * passwords against that user's t_basis_user row. It reads password_login for the id, hashes the
 * offered password with ECDatabaseServerLoginModule.encryptPassword (keyed by the user id), and
 * compares the two strings. Naming, SQL and hashing failures all become a
 * BusinessActionExecuteException.
 */
package com.ec.eccore.util.security.loginmodule;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Checks the password of a user, named {@code user@system}, against the one stored in
 * t_basis_user.
 */
public class LoginModuleHelper {

    private final String userId;

    public LoginModuleHelper(String fullUserName) {
        // The text after the last '@' is dropped: "u1@sys" gives "u1", and a name with no '@' is
        // kept whole.
        this.userId = ECSessionContext.getUserId(fullUserName);
    }

    /** True when the user exists and the password hashes to its stored password. */
    public boolean validatePasswordInDB(String password) throws BusinessActionExecuteException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement("select password_login from t_basis_user where user_id = ?");
            ps.setString(1, userId);
            rs = ps.executeQuery();
            // Only the first row is read; an unknown user leaves stored null, so the check gives
            // false.
            String stored = rs.next() ? rs.getString(1) : null;
            // A null password gives false before any hashing is tried.
            return stored != null && password != null
                    && stored.equals(ECDatabaseServerLoginModule.encryptPassword(userId, password));
        } catch (NamingException | SQLException | NoSuchAlgorithmException e) {
            throw new BusinessActionExecuteException("Cannot check the password of " + userId, e);
        } finally {
            // Runs on both the success and the failure path; null resources are skipped.
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }
}
