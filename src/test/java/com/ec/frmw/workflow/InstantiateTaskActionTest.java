/*
 * These tests run the 'instantiate' business action. The action turns task_process_item schedules
 * into OPEN PROCESS tasks due within numdays days from 'date'. The tests check the count and
 * content of the tasks created, that a second run over the same window adds none, and that a
 * missing or malformed date or frequency is refused. The @After method deletes every row with an
 * ITA prefix and the ITACAL calendar, so each test starts without them.
 */
package com.ec.frmw.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;

import org.junit.After;
import org.junit.Test;

public class InstantiateTaskActionTest extends EcTestCase {

    /**
     * Maps the action name instantiate to InstantiateTaskAction. Both tests run this action.
     */
    private static final String SCREEN = "<screen id=\"/workflow/tasks\"><action name=\"instantiate\">"
            + "<businessaction class=\"com.ec.frmw.workflow.screens.model.ejb.InstantiateTaskAction\"/>"
            + "</action></screen>";

    @After
    public void cleanUp() throws Exception {
        sql("DELETE FROM task WHERE task_process_id LIKE 'ITA%'", "DELETE FROM task_process_item WHERE object_id LIKE 'ITA%'",
                "DELETE FROM task_process WHERE object_id LIKE 'ITA%'", "DELETE FROM calendar_working_day WHERE calendar_coll_id = 'ITACAL'");
    }

    @Test
    public void createsDueTasksOnceFromCronAndWorkingDays() throws Exception {
        // ITA1 is a noon cron on Monday to Friday with no calendar. ITA2 ends on 2026-03-04, and
        // its two items use the ITACAL working days with the frequencies 2 and -1.
        sql("INSERT INTO task_process (object_id, start_date, end_date) VALUES ('ITA1', DATE '2026-01-01', NULL)",
                "INSERT INTO task_process (object_id, start_date, end_date) VALUES ('ITA2', DATE '2026-01-01', DATE '2026-03-04')",
                "INSERT INTO task_process_item VALUES ('ITA1', 'Daily check', NULL, '0 0 12 ? * MON-FRI', 1, 'BF1', NULL)",
                "INSERT INTO task_process_item VALUES ('ITA2', 'Month report', DATE '2026-02-01', '2', 2, 'BF2', 'ITACAL')",
                "INSERT INTO task_process_item VALUES ('ITA2', 'Month close', NULL, '-1', 3, 'BF2', 'ITACAL')",
                "INSERT INTO calendar_working_day VALUES ('ITACAL', DATE '2026-02-27'), ('ITACAL', DATE '2026-03-02'),"
                        + " ('ITACAL', DATE '2026-03-03'), ('ITACAL', DATE '2026-03-31')");
        String screen = file(SCREEN);
        String event = file("<data/>");

        // The window covers five days: Fri 27 Feb, Sat 28 Feb, Sun 1 Mar, Mon 2 Mar and Tue 3 Mar.
        // The daily check falls on 27 Feb, 2 Mar and 3 Mar. '-1' gives 2026-02-27, the last ITACAL
        // day before March. '2' gives 2026-03-03, the second ITACAL day of March. That makes five
        // tasks, and 31 Mar lies outside the window.
        String out = run("action", screen, "instantiate", event, "date=2026-02-27T00:00:00", "numdays=5");
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.contains("left after cron expression evaluation: 13\n"));
        assertTrue(out, out.contains("Number tasks inserted: 5\n"));
        // The tasks are listed in order of due date and then sort_order, so the two 27 Feb and the
        // two 3 Mar tasks have a fixed order.
        assertEquals("2026-02-27 ITA1 Daily check,2026-02-27 ITA2 Month close,2026-03-02 ITA1 Daily check,"
                + "2026-03-03 ITA1 Daily check,2026-03-03 ITA2 Month report",
                query("SELECT LISTAGG(to_char(task_due_date, 'YYYY-MM-DD') || ' ' || task_process_id || ' ' || task_description, ',')"
                        + " WITHIN GROUP (ORDER BY task_due_date, sort_order) FROM task WHERE task_process_id LIKE 'ITA%'"
                        + " AND task_type = 'PROCESS' AND task_status = 'OPEN'"));

        // The same window run again inserts nothing, so tasks that already exist are not
        // duplicated.
        out = run("action", screen, "instantiate", event, "date=2026-02-27T00:00:00", "numdays=5");
        assertTrue(out, out.contains("Number tasks inserted: 0\n"));
        assertEquals("5", query("SELECT count(*) FROM task WHERE task_process_id LIKE 'ITA%'"));
    }

    @Test
    public void refusesMissingOrMalformedDateAndBadFrequency() throws Exception {
        String screen = file(SCREEN);
        String event = file("<data/>");
        String out = run("action", screen, "instantiate", event);
        assertEquals(1, exitCode);
        assertTrue(out, out.contains("Missing user event parameter \"date\"."));
        // A date without a time part is refused. The accepted form carries the time after a 'T'.
        out = run("action", screen, "instantiate", event, "date=2026-02-27");
        assertTrue(out, out.contains("Invalid value for user event parameter \"date=2026-02-27\""));

        // 'every day' is neither a number nor a cron expression, so the run fails with exit code
        // 1.
        sql("INSERT INTO task_process (object_id, start_date, end_date) VALUES ('ITA3', DATE '2026-01-01', NULL)",
                "INSERT INTO task_process_item VALUES ('ITA3', 'Bad', NULL, 'every day', 1, 'BF1', NULL)");
        out = run("action", screen, "instantiate", event, "date=2026-02-27T00:00:00");
        assertEquals(1, exitCode);
        assertTrue(out, out.contains("Invalid frequency encountered for (expected a cron expression)"));
    }
}
