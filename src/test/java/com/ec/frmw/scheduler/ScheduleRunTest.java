/*
 * Saves three one-time schedules through the schedule screen, links two of them to an echo action,
 * then runs the scheduler command. It checks each run's output line and the history rows.
 * EchoAction returns its word parameter and the session user, showing both the stored parameter
 * value and the run-as user each run received.
 */
package com.ec.frmw.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ScheduleRunTest extends EcTestCase {

    /** A business action that answers with its parameter and session user. */
    public static class EchoAction extends AbstractBusinessAction {
        /**
         * Reads the word parameter from the user event and the user id from the session context,
         * giving "<word> as <user>".
         */
        public Object execute(Connection conn) {
            UserEventResponse response = new UserEventResponse();
            response.setText(userEvent.getParameter("word") + " as " + ECSessionContext.getUserId());
            return response;
        }
    }

    @Test
    public void dueRunOnceSchedulesRunTheirActions() throws Exception {
        // Start time three seconds ahead, in the format the screen reads, so the schedules fall
        // due after saving.
        String soon = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 3000));
        String out = run("action", ScheduleSaveTest.SCREEN, "save", ScheduleSaveTest.data(
                ScheduleSaveTest.o("create", "RUN1", "SCHEDULE_TYPE=ONCE", "START_DATE=" + soon, "ENABLED=Y"),
                ScheduleSaveTest.o("create", "RUN2", "SCHEDULE_TYPE=ONCE", "START_DATE=" + soon, "ENABLED=Y",
                        "STATEFUL_IND=Y"),
                ScheduleSaveTest.o("create", "OFF", "SCHEDULE_TYPE=ONCE", "START_DATE=" + soon, "ENABLED=N")));
        assertTrue(out, out.contains("committed"));
        // RUN1 is set to run as OPS, while RUN2 keeps the default user. Action 801 has one
        // parameter, word, which instances 801 and 802 set to hello and again.
        sql("UPDATE schedule SET run_as_user = 'OPS' WHERE name = 'RUN1' AND schedule_group = 'T8'",
                "INSERT INTO action VALUES (801, 'Echo', '" + EchoAction.class.getName() + "')",
                "INSERT INTO action_parameter VALUES (801, 801, 'word')",
                "INSERT INTO action_instance SELECT 801, schedule_no, 801, 1 FROM schedule WHERE name = 'RUN1'",
                "INSERT INTO action_instance SELECT 802, schedule_no, 801, 1 FROM schedule WHERE name = 'RUN2'",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no, param_value) VALUES (801, 801, 'hello')",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no, param_value) VALUES (802, 801, 'again')");

        out = run("scheduler", "6");
        assertTrue(out, out.contains("ran T8.RUN1: " + EchoAction.class.getName() + ": status 0: hello as OPS committed"));
        // RUN2 keeps the default run-as user, so it runs as ECADMIN.
        assertTrue(out, out.contains("ran T8.RUN2: " + EchoAction.class.getName() + ": status 0: again as ECADMIN"));
        // OFF was saved with ENABLED=N and is reported as not enabled rather than run.
        assertTrue(out, out.contains("ran T8.OFF: not enabled"));
        assertEquals("0", query("SELECT h.status_code FROM schedule_history h, schedule s"
                + " WHERE h.schedule_no = s.schedule_no AND s.name = 'RUN1'"));
        // Instance 802's history row holds RUN2's echoed text.
        assertTrue(query("SELECT text FROM action_instance_history WHERE action_instance_no = 802").contains("again"));
    }
}
