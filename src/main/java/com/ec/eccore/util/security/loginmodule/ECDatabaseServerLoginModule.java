package com.ec.eccore.util.security.loginmodule;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Database login of the users in t_basis_user: the stored form of their passwords.
 */
public class ECDatabaseServerLoginModule {

    /**
     * The value stored in t_basis_user.password_login: the SHA-256 digest of the user id (the
     * salt, as given) followed by the clear password, both UTF-8, as lower-case hex.
     */
    public static String encryptPassword(String userId, String clearPassword) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(userId.getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest(clearPassword.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
