package com.ec.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.util.security.loginmodule.ECDatabaseServerLoginModule;
import com.ec.eccore.util.security.loginmodule.LoginModuleHelper;

import org.junit.Test;

/**
 * Users, roles, access and partitions.
 */
public class AccessTest extends EcTestCase {

    @Test
    public void storedHashIsAcceptedByTheLoginCheck() throws Exception {
        sql("insert into t_basis_user (user_id, password_login) values ('HASHU1', '"
                + ECDatabaseServerLoginModule.encryptPassword("HASHU1", "s3cret") + "')");
        assertTrue(new LoginModuleHelper("HASHU1@EC").validatePasswordInDB("s3cret"));
        assertFalse(new LoginModuleHelper("HASHU1@EC").validatePasswordInDB("S3cret"));
        assertFalse(ECDatabaseServerLoginModule.encryptPassword("HASHU2", "s3cret")
                .equals(ECDatabaseServerLoginModule.encryptPassword("HASHU1", "s3cret")));
    }
}
