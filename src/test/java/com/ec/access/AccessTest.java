/*
 * Runs the user, class-access and partition screens through the command runner, then checks the
 * tables and caches they change. JUnit runs the superclass @BeforeClass first, so the program is
 * already started when screens writes the three screen definitions to temporary files. Each
 * definition chains business action classes from the P package. The tests build event documents
 * with user, prop, row and data, run save, remove or view, and read the results back with query
 * against the shared in-memory database.
 */
package com.ec.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.security.ObjectAccessMgr;
import com.ec.eccore.util.security.loginmodule.ECDatabaseServerLoginModule;
import com.ec.eccore.util.security.loginmodule.LoginModuleHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users, roles, access and partitions.
 */
public class AccessTest extends EcTestCase {

    /**
     * Package prefix joined to the business action class names in the screen definitions.
     */
    private static final String P = "com.ec.frmw.co.screens.model.ejb.access.";
    private static String users;
    private static String access;
    private static String partitions;

    @BeforeClass
    public static void screens() throws Exception {
        // On save, the user screen runs the actual-user insert, the user insert and the
        // access-dirty action in that order; on remove, it runs the access-dirty action before the
        // generic DAO.
        users = file("<screen id='/co/maintain_users'><action name='save'>"
                + "<businessaction class='" + P + "InsertActualUserBusinessAction'/>"
                + "<businessaction class='" + P + "InsertUserBusinessAction'/>"
                + "<businessaction class='" + P + "AccessDirtyBusinessAction'/></action>"
                + "<action name='remove'><businessaction class='" + P + "AccessDirtyBusinessAction'/>"
                + "<businessaction class='com.ec.eccommon.genericmodel.model.ejb.GenericDaoBusinessAction'/></action></screen>");
        access = file("<screen id='/co/maintain_class_access'><action name='save'>"
                + "<businessaction class='" + P + "PartitionAccessBusinessAction'/></action></screen>");
        // The partition query document uses $ACCESS_ID as a placeholder; the screen's nested arg
        // fills it from the request parameter RetrieveArgs.classAccess.T_BASIS_ACCESS_ID.
        String query = file("<data><class name='T_BASIS_OBJECT_PARTITION'/><object name='T_BASIS_OBJECT_PARTITION'>"
                + "<property name='T_BASIS_ACCESS_ID' datavalue='$ACCESS_ID'/></object></data>");
        partitions = file("<screen id='/co/maintain_access_partitions'>"
                + "<model class='com.ec.frmw.co.screens.model.web.access.PartitionsModel'>"
                + "<arg name='daoQueryXml' value='" + query + "' valuetype='constant'>"
                + "<arg name='$ACCESS_ID' value='RetrieveArgs.classAccess.T_BASIS_ACCESS_ID' valuetype='requestParam'/>"
                + "</arg></model><action name='save'><businessaction class='" + P + "PartitionsBusinessAction'/>"
                + "<businessaction class='" + P + "AccessDirtyBusinessAction'/></action></screen>");
    }

    /**
     * For create, the id element is left empty, since the row does not exist yet; otherwise the
     * user id doubles as the object id. Every property carries the object's own status, and APP_ID
     * is fixed to 1.
     */
    private static String user(String status, String userId, String ind, String password) {
        return "<object name='T_BASIS_USER' status='" + status + "'><id>" + ("create".equals(status) ? "" : userId)
                + "</id>" + prop("USER_ID", userId, status) + prop("APP_ID", "1", status)
                + prop("USER_AUTOLOGIN_IND", ind, status) + prop("PASSWORD_LOGIN", password, status) + "</object>";
    }

    private static String prop(String name, String value, String status) {
        return "<property name='" + name + "' datavalue='" + value + "' status='" + status + "'/>";
    }

    /**
     * Wraps objects in a data document for one class and writes it to a temporary file, whose path
     * is passed to run.
     */
    private static String data(String className, String objects) throws Exception {
        return file("<data><class name='" + className + "'/>" + objects + "</data>");
    }

    @Test
    public void savesUsersWithHashedPasswordAndWebRole() throws Exception {
        // T6A has a password and no SSO; T6B has SSO (Y) and an empty password, the two valid
        // combinations.
        String out = run("action", users, "save", data("T_BASIS_USER",
                user("create", "T6A", "N", "pw-a") + user("create", "T6B", "Y", "")));
        assertTrue(out, out.endsWith("committed\n") && exitCode == 0);
        // The stored value must equal encryptPassword of the user id and the password, so the
        // plain text is never stored.
        assertEquals(ECDatabaseServerLoginModule.encryptPassword("T6A", "pw-a"),
                query("select password_login from t_basis_user where user_id = 'T6A'"));
        // An SSO user saved with an empty password ends up with a null password_login.
        assertNull(query("select password_login from t_basis_user where user_id = 'T6B'"));
        // Both new users must get the WEB role for application 1.
        assertEquals("2", query("select count(*) from t_basis_userrole where role_id = 'WEB' and app_id = 1"
                + " and user_id in ('T6A', 'T6B')"));
    }

    @Test
    public void refusesPasswordAndSsoMistakes() throws Exception {
        // SSO Y together with a password is refused, and so is SSO N with no password; neither
        // attempt may leave a T6C row behind.
        String out = run("action", users, "save", data("T_BASIS_USER", user("create", "T6C", "Y", "pw")));
        assertTrue(out, out.contains("status 2: Password must be empty when SSO is selected"));
        out = run("action", users, "save", data("T_BASIS_USER", user("create", "T6C", "N", "")));
        assertTrue(out, out.contains("status 2: Password or SSO required"));
        assertEquals("0", query("select count(*) from t_basis_user where user_id = 'T6C'"));
    }

    @Test
    public void passwordChangeExpiresPasswordAndLoggedInUserIsKept() throws Exception {
        // Three failed attempts and the role T6ROLE give the later checks something to see reset
        // and evicted.
        sql("insert into t_basis_user (user_id, password_login, failed_login_attempts) values ('T6D', 'x', 3)",
                "insert into t_basis_userrole (user_id, role_id, app_id) values ('T6D', 'T6ROLE', 1)");
        // Seeding a role cache entry lets the check at the end show that removing the user's role
        // flushes it.
        CacheMgr.put(ObjectAccessMgr.ROLE_CACHE, "T6ROLE", "records");
        String change = data("T_BASIS_USER", "<object name='T_BASIS_USER' status='modify'><id>T6D</id>"
                + prop("USER_ID", "T6D", "unchanged") + prop("PASSWORD_LOGIN", "new-pw", "modify") + "</object>");
        // The extra user=T6D argument runs the save as T6D itself, so the update is refused and
        // the old password stays.
        String out = run("action", users, "save", change, "user=T6D");
        assertTrue(out, out.contains("status 2: Not able to update or remove user that is logged in: T6D"));
        assertEquals("x", query("select password_login from t_basis_user where user_id = 'T6D'"));

        out = run("action", users, "save", change);
        assertTrue(out, out.endsWith("committed\n"));
        assertTrue(new LoginModuleHelper("T6D@EC").validatePasswordInDB("new-pw"));
        assertEquals("0", query("select failed_login_attempts from t_basis_user where user_id = 'T6D'"));
        // Both sides are cut to the date, so the check is that the expiry date is the day before
        // the database's today: the new password has expired at once.
        assertEquals(query("select to_char(sysdate - 1, 'YYYY-MM-DD') from dual"), query(
                "select to_char(password_expiry_date, 'YYYY-MM-DD') from t_basis_user where user_id = 'T6D'"));

        String remove = data("T_BASIS_USER", "<object name='T_BASIS_USER' status='remove'><id>T6D</id>"
                + prop("USER_ID", "T6D", "remove") + "</object>");
        out = run("action", users, "remove", remove, "user=T6D");
        assertTrue(out, out.contains("status 2: Not able to update or remove user that is logged in: T6D"));
        assertEquals("1", query("select count(*) from t_basis_user where user_id = 'T6D'"));

        // The user-role row is removed by its composite id, user$role$app.
        run("action", users, "remove", data("T_BASIS_USERROLE", "<object name='T_BASIS_USERROLE' status='remove'>"
                + "<id>T6D$T6ROLE$1</id></object>"));
        assertNull(CacheMgr.get(ObjectAccessMgr.ROLE_CACHE, "T6ROLE"));
        assertEquals("0", query("select count(*) from t_basis_userrole where user_id = 'T6D'"));
    }

    @Test
    public void classAccessIsSavedWithItsObjectRow() throws Exception {
        // OBJECT_ID is left empty, so saving the access must also create a CLASS row in
        // t_basis_object for T6_WELL.
        String out = run("action", access, "save", data("T_BASIS_ACCESS", "<object name='T_BASIS_ACCESS' status='create'>"
                + "<id/>" + prop("ROLE_ID", "T6ROLE_A", "create") + prop("APP_ID", "1", "create")
                + prop("OBJECT_ID", "", "create") + prop("CLASS_NAME", "T6_WELL", "create") + "</object>"));
        assertTrue(out, out.endsWith("committed\n"));
        String objectId = query("select object_id from t_basis_object where object_name = 'T6_WELL' and object_type = 'CLASS'");
        // The new object id must equal the max_id that assign_id holds for T_BASIS_OBJECT, so the
        // id came from that counter.
        assertEquals(query("select max_id from assign_id where table_name = 'T_BASIS_OBJECT'"), objectId);
        String accessId = query("select t_basis_access_id from t_basis_access where role_id = 'T6ROLE_A' and object_id = "
                + objectId);

        // Removing the access together with its OBJECT_ID must delete both the access row and its
        // object row.
        out = run("action", access, "save", data("T_BASIS_ACCESS", "<object name='T_BASIS_ACCESS' status='remove'>"
                + "<id>" + accessId + "</id>" + prop("OBJECT_ID", objectId, "remove") + "</object>"));
        assertTrue(out, out.endsWith("committed\n"));
        assertEquals("0", query("select count(*) from t_basis_object where object_id = " + objectId));
        assertEquals("0", query("select count(*) from t_basis_access where t_basis_access_id = " + accessId));
    }

    /**
     * Builds a PARTITION object whose id is the object id; every property carries the row's
     * status.
     */
    private static String row(String status, String objectId, String partitionId, String readOnly) {
        return "<object name='PARTITION' status='" + status + "'><id>" + objectId + "</id>"
                + prop("OBJECT_ID", objectId, status) + prop("PARTITION_ID", partitionId, status)
                + prop("READ_ONLY", readOnly, status) + "</object>";
    }

    @Test
    public void savesAndShowsObjectPartitions() throws Exception {
        // Names in objects supply the popup text that the view shows later.
        sql("insert into objects values ('T6W1', DATE '2020-01-01', 'Well one')",
                "insert into objects values ('T6W2', DATE '2020-01-01', 'Well two')");
        // The two rows for access 961 are stored as one partition row. attribute_text holds every
        // object id as an IN list, read_only holds only the ids marked Y, and the operator is IN,
        // which gives ('T6W1','T6W2')|('T6W1')|IN.
        String out = run("action", partitions, "save", data("PARTITION",
                row("create", "T6W1", "961", "Y") + row("create", "T6W2", "961", "N")));
        assertTrue(out, out.endsWith("committed\n"));
        assertEquals("('T6W1','T6W2')|('T6W1')|IN", query("select attribute_text || '|' || read_only || '|' || operator"
                + " from t_basis_object_partition where t_basis_access_id = 961 and attribute_name = 'OBJECT_ID'"));

        // The same object twice in one save is refused with the unique-constraint message.
        out = run("action", partitions, "save", data("PARTITION",
                row("create", "T6W1", "962", "N") + row("create", "T6W1", "962", "N")));
        assertTrue(out, out.contains("status 2: ORA-00001: Unique constraint on object ids in the ATTRIBUTE_TEXT property."));

        out = run("view", partitions, "RetrieveArgs.classAccess.T_BASIS_ACCESS_ID=961");
        assertTrue(out, out.contains("<property name=\"OBJECT_ID_POPUP\" status=\"unchanged\" datavalue=\"Well two\"/>"));
        assertTrue(out, out.contains("<id>T6W1</id>") && out.contains("datavalue=\"961$OBJECT_ID\""));
        // With no customised system value, the read-only checkbox is hidden.
        assertTrue(out, out.contains("viewtype=\"checkbox\" viewhidden=\"true\""));
        // A system value makes the checkbox visible. The customisation cache is flushed before the
        // view so the value is read, and flushed again after the delete so later views see the
        // default.
        sql("insert into ec_customise_system_value values ('/com/ec/frmw/co/screens/maintain_access_partitions/"
                + "read_only_checkbox', DATE '2000-01-01', 'Y')");
        CacheMgr.flush(CustomiseView.CACHE_NAME);
        out = run("view", partitions, "RetrieveArgs.classAccess.T_BASIS_ACCESS_ID=961");
        sql("delete ec_customise_system_value where property_key like '%maintain_access_partitions/read_only_checkbox'");
        CacheMgr.flush(CustomiseView.CACHE_NAME);
        assertTrue(out, out.contains("viewtype=\"checkbox\" viewhidden=\"false\""));

        // T6W1 stays unchanged and still read-only, and T6W2 is removed, so both lists shrink to
        // ('T6W1').
        out = run("action", partitions, "save", data("PARTITION",
                row("unchanged", "T6W1", "961$OBJECT_ID", "Y") + row("remove", "T6W2", "961$OBJECT_ID", "N")));
        assertTrue(out, out.endsWith("committed\n"));
        assertEquals("('T6W1')|('T6W1')", query("select attribute_text || '|' || read_only"
                + " from t_basis_object_partition where t_basis_access_id = 961"));
    }
}
