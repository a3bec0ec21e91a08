/*
 * Runs the core screens' business actions, models and the download command end to end through
 * FrontController and checks what they print and leave in the database. Each test seeds rows with
 * sql, builds screen and event XML with the string helpers below, passes both through file, runs
 * the program and asserts on the printed status, on commit or rollback, and on row counts read
 * back with query. Most tests run in process through the inherited run, and download calls
 * FrontController.run directly. One test starts two separate JVMs on one file database to show
 * that data saved by one command is read by the next.
 */
package com.ec.frmw.co.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.controller.FrontController;
import com.ec.eccore.util.CacheMgr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Business actions, models and downloads of the core screens, each run through FrontController. */
public class CoreJobsTest extends EcTestCase {

    /**
     * Builds a /co/test screen whose save action runs one business action of the given class, with
     * args inserted as its child elements (empty for none), and returns what file gives for it,
     * which the tests pass to run as the screen.
     */
    private static String screen(String actionClass, String args) throws Exception {
        return file("<screen id='/co/test'><action name='save'><businessaction class='" + actionClass + "'>" + args
                + "</businessaction></action></screen>");
    }

    /**
     * Wraps the object elements in a data root; event("") gives an event with no objects, for
     * actions that only read request parameters.
     */
    private static String event(String objects) throws Exception {
        return file("<data>" + objects + "</data>");
    }

    /**
     * The property name is a parameter so one builder serves both validators: ValidateEcCodes
     * reads CODE_TYPE and ValidateCodeDependency reads CODE_TYPE1. The values go inside
     * single-quoted attributes without escaping, so none may contain an apostrophe.
     */
    private static String codeObject(String status, String property, String codeType, String systemCode) {
        return "<object name='EC_CODES' status='" + status + "'><property name='" + property + "' datavalue='" + codeType
                + "'/><property name='IS_SYSTEM_CODE' datavalue='" + systemCode + "'/></object>";
    }

    @Test
    public void validateEcCodesRefusesSystemCodeTypes() throws Exception {
        // MERGE with KEY(code_type) replaces a row that is already there instead of failing on a
        // duplicate key; the second column marks SYS_T as a system type and USR_T as not.
        sql("MERGE INTO tv_ec_codes KEY(code_type) VALUES ('SYS_T', 'Y')", "MERGE INTO tv_ec_codes KEY(code_type) VALUES ('USR_T', 'N')");
        String screen = screen("com.ec.frmw.co.screens.model.ejb.ValidateEcCodes", "");
        // Both objects pass: a create of a non-system type, and a remove of NEW_T, a type that is
        // never seeded, so this validator accepts a type that is not stored.
        String ok = run("action", screen, "save", event(codeObject("create", "CODE_TYPE", "USR_T", "N")
                + codeObject("remove", "CODE_TYPE", "NEW_T", "N")));
        assertTrue(ok, ok.contains("status 0") && ok.contains("committed"));
        // The request says IS_SYSTEM_CODE N, yet the create is refused, because SYS_T is marked as
        // a system type in the stored row.
        String refused = run("action", screen, "save", event(codeObject("create", "CODE_TYPE", "SYS_T", "N")));
        assertTrue(refused, refused.contains("status 2: You are not allowed") && refused.contains("rolled back"));
        // A refused action makes the inherited exitCode 1 after run returns.
        assertEquals(1, exitCode);
        // A remove is refused by the request's own flag as well.
        assertTrue(run("action", screen, "save", event(codeObject("remove", "CODE_TYPE", "USR_T", "Y"))).contains("status 2"));
    }

    @Test
    public void validateCodeDependencyChecksCodeType1() throws Exception {
        sql("MERGE INTO tv_ec_codes KEY(code_type) VALUES ('SYS_D', 'Y')", "MERGE INTO tv_ec_codes KEY(code_type) VALUES ('USR_D', 'N')");
        String screen = screen("com.ec.frmw.co.screens.model.ejb.ValidateCodeDependency", "");
        // ValidateCodeDependency reads CODE_TYPE1; a non-system stored type passes.
        assertTrue(run("action", screen, "save", event(codeObject("create", "CODE_TYPE1", "USR_D", "N"))).contains("status 0"));
        // The remove of a stored system type is refused even though the request flag says N.
        assertTrue(run("action", screen, "save", event(codeObject("remove", "CODE_TYPE1", "SYS_D", "N"))).contains("status 2"));
        // A code type that is not stored is refused as well.
        assertTrue(run("action", screen, "save", event(codeObject("create", "CODE_TYPE1", "NONE_D", "N"))).contains("status 2"));
    }

    @Test
    public void recursiveDeletesRemoveChildRowsOfRemovedObjects() throws Exception {
        // Seeds rows for instance 901, parameter 951 and link 961, which belong to the removed
        // object, and rows for 903, 952 and 962, which belong to an unchanged object. The value
        // row for instance 902 carries parameter 951, so only the delete by parameter number can
        // reach it.
        sql("INSERT INTO action_instance_history (action_instance_no) VALUES (901)",
                "INSERT INTO action_instance_macro (action_instance_no, action_parameter_no) VALUES (901, 951)",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no) VALUES (902, 951)",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no) VALUES (903, 952)",
                "INSERT INTO action_parameter_value (control_point_link_no) VALUES (961)",
                "INSERT INTO action_parameter_value (control_point_link_no) VALUES (962)");
        // The three delete actions run in this order on the same event and commit together.
        String out = run("action", file("<screen id='/co/test'><action name='save'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.scheduler.RecursiveDeleteActionInstance'/>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.scheduler.RecursiveDeleteActionParameter'/>"
                + "<businessaction class='com.ec.frmw.workflow.screens.model.ejb.RecursiveDeleteActionParameterValue'/>"
                + "</action></screen>"), "save", event("<object name='X' status='remove'>"
                + "<property name='ACTION_INSTANCE_NO' datavalue='901'/><property name='ACTION_PARAMETER_NO' datavalue='951'/>"
                + "<property name='CONTROL_POINT_LINK_NO' datavalue='961'/></object>"
                + "<object name='X' status='unchanged'><property name='ACTION_INSTANCE_NO' datavalue='903'/>"
                + "<property name='ACTION_PARAMETER_NO' datavalue='952'/><property name='CONTROL_POINT_LINK_NO' datavalue='962'/></object>"));
        assertTrue(out, out.contains("committed"));
        // Each child table is checked by the column its own delete matches: instance number for
        // history and macro, parameter number for values, link number for parameter values.
        assertEquals("0", query("SELECT count(*) FROM action_instance_history WHERE action_instance_no = 901"));
        assertEquals("0", query("SELECT count(*) FROM action_instance_macro WHERE action_instance_no = 901"));
        assertEquals("0", query("SELECT count(*) FROM action_instance_value WHERE action_parameter_no = 951"));
        assertEquals("0", query("SELECT count(*) FROM action_parameter_value WHERE control_point_link_no = 961"));
        // The rows of the object with status unchanged are kept, so only removed objects trigger
        // the deletes.
        assertEquals("1", query("SELECT count(*) FROM action_instance_value WHERE action_instance_no = 903"));
        assertEquals("1", query("SELECT count(*) FROM action_parameter_value WHERE control_point_link_no = 962"));
    }

    @Test
    public void failingActionRollsBackTheChain() throws Exception {
        // The history row exists before the run so its return after the rollback can be shown.
        sql("INSERT INTO action_instance_history (action_instance_no) VALUES (911)");
        // ACTION_PARAMETER_NO is the non-numeric text x, so the second action fails after the
        // first has already deleted the history row of 911.
        String out = run("action", file("<screen id='/co/test'><action name='save'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.scheduler.RecursiveDeleteActionInstance'/>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.scheduler.RecursiveDeleteActionParameter'/>"
                + "</action></screen>"), "save", event("<object name='X' status='remove'>"
                + "<property name='ACTION_INSTANCE_NO' datavalue='911'/><property name='ACTION_PARAMETER_NO' datavalue='x'/></object>"));
        assertTrue(out, out.contains("error:") && out.contains("rolled back"));
        // Count 1 shows the first action's delete was undone along with the failure of the second.
        assertEquals("1", query("SELECT count(*) FROM action_instance_history WHERE action_instance_no = 911"));
    }

    @Test
    public void clearEjbCacheSkipsANameMissingFromTheRequestAndFlushesAll() throws Exception {
        // The entry is put straight into EntityBeanCache, so the test does not depend on any
        // entity bean having filled it.
        CacheMgr.put("EntityBeanCache", "CLASS_B", "b");
        // ELEMENT_NAME is read from the request parameter RetrieveArgs.CLASS, which this run does
        // not pass, so the action has no name to clear yet still ends with status 0.
        String out = run("action", screen("com.ec.frmw.co.screens.model.ejb.ClearEJBCache",
                "<arg name='ELEMENT_NAME' value='RetrieveArgs.CLASS' valuetype='requestParam'/>"), "save", event(""));
        assertTrue(out, out.contains("status 0") && out.contains("committed"));
        // The entry survives, since no name reached the action.
        assertNotNull(CacheMgr.get("EntityBeanCache", "CLASS_B"));
        // With no ELEMENT_NAME arg at all, the action flushes the whole cache, which removes
        // CLASS_B.
        run("action", screen("com.ec.frmw.co.screens.model.ejb.ClearEJBCache", ""), "save", event(""));
        assertNull(CacheMgr.get("EntityBeanCache", "CLASS_B"));
    }

    @Test
    public void aNewStartKeepsWhatTheLastCommandSaved() throws Exception {
        // A fresh temporary directory gives each run of the test an empty H2 file database; its
        // path is handed to both child JVMs so they share the stored data.
        String db = Files.createTempDirectory("ecdb").resolve("ec").toString();
        String screen = file("<screen id='/co/language'><model class='com.ec.frmw.co.screens.model.web.customise.UserPropertySelectModel'>"
                + "<arg name='TYPE' value='USER'/><arg name='KEY' value='/com/ec/eccore/locale/language'/>"
                + "<arg name='ID' value='EC_Default'/><arg name='USERTYPE' value='USER'/></model><action name='user'>"
                + "<businessaction class='com.ec.frmw.co.screens.model.ejb.customise.UserPropertyAction'/></action></screen>");
        // The object id joins key, user id and user type with :idsep:, and status modify changes
        // the language value for that user.
        String out = program(db, "action", screen, "user", event("<object name='VALUES' status='modify'>"
                + "<id>/com/ec/eccore/locale/language:idsep:EC_Default:idsep:USER</id><property name='VALUE' datavalue='nb_NO'/></object>"));
        assertTrue(out, out.contains("committed"));
        // The second JVM starts afresh and can only show nb_NO if the first one stored it in the
        // file database.
        out = program(db, "view", screen);
        assertTrue(out, out.contains("datavalue=\"nb_NO\""));
    }

    /** Runs the program's main in a JVM of its own on a file database; what it printed, without an error. */
    private static String program(String db, String... args) throws Exception {
        // The child uses the same java binary and classpath as the test and gets the database URL
        // as the system property ec.db.url: H2 in Oracle mode, with DB_CLOSE_ON_EXIT=FALSE so H2
        // does not close the database from its own shutdown hook.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dec.db.url=jdbc:h2:" + db
                        + ";MODE=Oracle;NON_KEYWORDS=DAY;BUILTIN_ALIAS_OVERRIDE=TRUE;DB_CLOSE_ON_EXIT=FALSE", FrontController.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output so that one stream holds everything the
        // child printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes reads until the child closes its output, and it is called before waitFor,
        // so the child cannot stall on a full pipe while the test waits.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a non-zero exit shows what the child printed.
        assertEquals(out, 0, process.waitFor());
        // A run that exits with 0 but prints ERROR anywhere in its merged output still fails.
        assertFalse(out, out.contains("ERROR"));
        return out;
    }

    @Test
    public void pincReportShowsTheTailOfTheStoredReport() throws Exception {
        StringBuilder text = new StringBuilder("FIRST LINE\n");
        for (int i = 0; i < 400; i++) {
            text.append("line ").append(i).append('\n');
        }
        // The report text is put straight into the SQL literal; it has no apostrophes, so it needs
        // no escaping.
        sql("INSERT INTO ctrl_pinc_report VALUES (TIMESTAMP '2026-03-01 06:00:00', 'DAILY', '" + text + "LAST LINE')");
        String screen = file("<screen id='/co/pinc'><model class='com.ec.frmw.co.screens.model.web.PincReportModel'>"
                + "<arg name='daytime' value='RetrieveArgs.DAYTIME' valuetype='requestParam'/>"
                + "<arg name='reportType' value='RetrieveArgs.REPORT_TYPE' valuetype='requestParam'/>"
                + "<arg name='maxKB' value='1' valuetype='constant'/></model></screen>");
        // The daytime matches the stored row exactly; the output keeps the last line, drops the
        // first and adds the size note, so only the tail is shown.
        String out = run("view", screen, "RetrieveArgs.DAYTIME=2026-03-01T06:00:00", "RetrieveArgs.REPORT_TYPE=DAILY");
        assertTrue(out, out.contains("LAST LINE") && out.contains("NOTE: Log file is to large") && !out.contains("FIRST LINE"));
        // A daytime one day later finds no row and prints a notice instead.
        assertTrue(run("view", screen, "RetrieveArgs.DAYTIME=2026-03-02T06:00:00", "RetrieveArgs.REPORT_TYPE=DAILY")
                .contains("no log found"));
    }

    @Test
    public void attachmentsDownloadTheStoredFileOrANotice() throws Exception {
        // Each table gets a plain file name and a name with an apostrophe, doubled inside the SQL
        // literal, so the lookup by name is also checked with a quote in it.
        sql("INSERT INTO event_attachment VALUES ('7', 'notes.csv', X'6869')",
                "INSERT INTO file_attachment VALUES ('8', 'plan.txt', X'706C616E')",
                "INSERT INTO event_attachment VALUES ('7', 'o''k.csv', X'6F6B')", "INSERT INTO file_attachment VALUES ('8', 'o''k.txt', X'6F6B')");
        assertEquals("hi", download("com.ec.frmw.co.screens.model.web.ViewAttachment", "FILE_NO=7", "FILE_NAME=notes.csv"));
        assertEquals("plan", download("com.ec.frmw.co.screens.model.web.ViewFileAttachment", "ATTACHMENT_NO=8", "FILE_NAME=plan.txt"));
        // The file name with an apostrophe reaches the model as a request parameter and finds its
        // row.
        assertEquals("ok", download("com.ec.frmw.co.screens.model.web.ViewAttachment", "FILE_NO=7", "FILE_NAME=o'k.csv"));
        assertEquals("ok", download("com.ec.frmw.co.screens.model.web.ViewFileAttachment", "ATTACHMENT_NO=8", "FILE_NAME=o'k.txt"));
        // No attachment 9 exists, yet download still returns 0 and prints this notice as the
        // file's content.
        assertEquals("No file has been uploaded to EC yet.",
                download("com.ec.frmw.co.screens.model.web.ViewFileAttachment", "ATTACHMENT_NO=9", "FILE_NAME=plan.txt"));
    }

    /**
     * Runs the download command in this JVM and returns what it wrote, decoded with the platform's
     * default charset.
     */
    private static String download(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command array is "download" followed by the model class and the request parameters.
        String[] command = new String[args.length + 1];
        command[0] = "download";
        System.arraycopy(args, 0, command, 1, args.length);
        // The PrintStream flushes automatically, and run must return 0 even when it only prints a
        // notice.
        assertEquals(0, FrontController.run(command, new PrintStream(out, true)));
        return out.toString();
    }
}
