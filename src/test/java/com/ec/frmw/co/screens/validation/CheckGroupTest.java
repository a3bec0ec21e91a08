/*
 * Exercises the check-group screens end to end. The class setup seeds a PROD group with RATES and
 * GAPS children, one rule in each, and three rate rows. runChecks posts the run action with a
 * group list and the May 2026 window, writing rows to ctrl_check_log. tree builds a GroupModel or
 * FilteredGroupModel screen whose rendered summary counts are then asserted. ctrl_check_log is
 * cleared only in the class setup.
 */
package com.ec.frmw.co.screens.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;

import org.junit.BeforeClass;
import org.junit.Test;

/** The check-group tree, its filtered form and the run of the checks, through FrontController. */
public class CheckGroupTest extends EcTestCase {

    /**
     * Request parameters for the check window. All seeded rate rows, 2026-05-02 to 05-04, fall
     * inside it.
     */
    private static final String FROM = "RetrieveArgs.FROM_DATE=2026-05-01T00:00:00";
    private static final String TO = "RetrieveArgs.TO_DATE=2026-05-31T00:00:00";

    /**
     * NEG is an ERROR rule on negative rates and MISSING a WARNING rule on null rates. So W1's -5
     * yields one error, W2's null one warning, and W2's 7 nothing.
     */
    @BeforeClass
    public static void groups() throws Exception {
        sql("CREATE TABLE IF NOT EXISTS test_well_rate (object_id VARCHAR(32), daytime TIMESTAMP, rate NUMBER)",
                "DELETE FROM test_well_rate",
                "INSERT INTO test_well_rate VALUES ('W1', TIMESTAMP '2026-05-02 00:00:00', -5)",
                "INSERT INTO test_well_rate VALUES ('W2', TIMESTAMP '2026-05-03 00:00:00', 7)",
                "INSERT INTO test_well_rate VALUES ('W2', TIMESTAMP '2026-05-04 00:00:00', null)",
                "MERGE INTO ctrl_check_group KEY(check_group) VALUES ('PROD', null, 'Production')",
                "MERGE INTO ctrl_check_group KEY(check_group) VALUES ('RATES', 'PROD', 'Rates')",
                "MERGE INTO ctrl_check_group KEY(check_group) VALUES ('GAPS', 'PROD', 'Gaps')",
                "MERGE INTO ctrl_check_rule KEY(check_id) VALUES ('NEG', 'RATES', 'ERROR', 'WELL',"
                        + " 'SELECT object_id, daytime FROM test_well_rate WHERE rate < 0 AND daytime BETWEEN ? AND ?')",
                "MERGE INTO ctrl_check_rule KEY(check_id) VALUES ('MISSING', 'GAPS', 'WARNING', 'WELL',"
                        + " 'SELECT object_id, daytime FROM test_well_rate WHERE rate IS NULL AND daytime BETWEEN ? AND ?')",
                "DELETE FROM ctrl_check_log");
    }

    /**
     * Builds a screen file for the named class in the validation model package. FROM_DATE, TO_DATE
     * and PARENT_GROUP come from request parameters, and extraArgs is appended inside the model
     * element.
     */
    private static String tree(String model, String extraArgs) throws Exception {
        return file("<screen id='/co/check_groups'><model class='com.ec.frmw.co.screens.validation.model." + model + "'>"
                + "<arg name='FROM_DATE' value='RetrieveArgs.FROM_DATE' valuetype='requestParam'/>"
                + "<arg name='TO_DATE' value='RetrieveArgs.TO_DATE' valuetype='requestParam'/>"
                + "<arg name='PARENT_GROUP' value='RetrieveArgs.PARENT_GROUP' valuetype='requestParam'/>"
                + "<arg name='ADD_INDENT' value='Y' valuetype='constant'/>" + extraArgs + "</model></screen>");
    }

    /**
     * Runs the run action with an empty data document. With null groups the GRP_AND_CHILDREN slot
     * is filled with FROM again, so no group list is sent.
     */
    private static String runChecks(String groups) throws Exception {
        return run("action", file("<screen id='/co/check_groups'><action name='run'><businessaction"
                + " class='com.ec.frmw.co.screens.validation.action.RunCheckGroupCollectionAction'>"
                + "<arg name='GRP_AND_CHILDREN' value='RetrieveArgs.GRP_AND_CHILDREN' valuetype='requestParam'/>"
                + "<arg name='FROM_DATE' value='RetrieveArgs.FROM_DATE' valuetype='requestParam'/>"
                + "<arg name='TO_DATE' value='RetrieveArgs.TO_DATE' valuetype='requestParam'/>"
                + "</businessaction></action></screen>"), "run", file("<data/>"),
                groups == null ? FROM : "RetrieveArgs.GRP_AND_CHILDREN=" + groups, FROM, TO);
    }

    @Test
    public void runningChecksShowsInTheTree() throws Exception {
        // The quoted, comma-separated group names travel as one parameter and are echoed in the
        // output.
        String ran = runChecks("'PROD','RATES','GAPS'");
        assertTrue(ran, ran.contains("status 0: Ran checkrules in groups:'PROD','RATES','GAPS'") && ran.contains("committed"));
        // Two log rows: the NEG hit on W1 and the MISSING hit on W2.
        assertEquals("2", query("SELECT count(*) FROM ctrl_check_log"));
        String out = run("view", tree("GroupModel", ""), FROM, TO);
        assertTrue(out, out.contains("1 Errors, 1 Warnings, 0 Info, 0 Checked Logs"));
        // PARENT_GROUP=RATES limits the tree to that branch, so GAPS is absent.
        String sub = run("view", tree("GroupModel", ""), FROM, TO, "RetrieveArgs.PARENT_GROUP=RATES");
        assertTrue(sub, sub.contains("RATES") && !sub.contains("GAPS"));
    }

    @Test
    public void filteredTreeCountsOnlyObjectsUnderTheNavigatorObject() throws Exception {
        // Puts W1 under area A1 and W2 under area A2 in the operational group, replacing earlier
        // WELL rows of that type.
        sql("DELETE FROM tv_groups WHERE group_type = 'operational' AND class_name = 'WELL'",
                "INSERT INTO tv_groups (group_type, object_id, class_name, parent_object_id, parent_class_name, daytime)"
                        + " VALUES ('operational', 'W1', 'WELL', 'A1', 'AREA', DATE '2026-01-01')",
                "INSERT INTO tv_groups (group_type, object_id, class_name, parent_object_id, parent_class_name, daytime)"
                        + " VALUES ('operational', 'W2', 'WELL', 'A2', 'AREA', DATE '2026-01-01')");
        runChecks("'RATES','GAPS'");
        String screen = tree("FilteredGroupModel", "<arg name='NAV_CLASS_NAME' value='AREA' valuetype='constant'/>"
                + "<arg name='NAV_OBJECT_ID' value='RetrieveArgs.NAV_OBJECT_ID' valuetype='requestParam'/>");
        // A1 holds only W1, so it counts the error but not the warning.
        String a1 = run("view", screen, FROM, TO, "RetrieveArgs.NAV_OBJECT_ID=A1");
        assertTrue(a1, a1.contains("1 Errors, 0 Warnings, 0 Info, 0 Checked Logs") && !a1.contains("1 Warnings"));
        // A2 holds only W2, so it counts the warning and no error.
        String a2 = run("view", screen, FROM, TO, "RetrieveArgs.NAV_OBJECT_ID=A2");
        assertTrue(a2, a2.contains("0 Errors, 1 Warnings, 0 Info, 0 Checked Logs") && !a2.contains("1 Errors"));
    }

    @Test
    public void runWithoutGroupsIsRefused() throws Exception {
        // With no group list the action reports it cannot find groups and rolls back.
        String out = runChecks(null);
        assertTrue(out, out.contains("can not find groups to execute") && out.contains("rolled back"));
    }
}
