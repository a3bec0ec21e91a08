package com.ec.frmw.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.EcTestCase;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.frmw.scheduler.job.BusinessControllerInvokerJob;
import com.ec.frmw.scheduler.job.StatefulBusinessControllerInvokerJob;

import java.sql.Connection;
import java.util.Date;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.SchedulerRepository;

public class ScheduleRunTest extends EcTestCase {

    /** A business action that answers with its parameter and session user. */
    public static class EchoAction extends AbstractBusinessAction {
        public Object execute(Connection conn) {
            UserEventResponse response = new UserEventResponse();
            response.setText(userEvent.getParameter("word") + " as " + ECSessionContext.getUserId());
            return response;
        }
    }

    @Test
    public void dueTriggersRunTheSchedulesActions() throws Exception {
        sql("INSERT INTO schedule (schedule_no, name, schedule_group, enabled, run_as_user) VALUES (801, 'RUN1', 'T8', 'Y', 'OPS')",
                "INSERT INTO schedule (schedule_no, name, schedule_group, enabled, run_as_user) VALUES (802, 'RUN2', 'T8', 'Y', 'OPS')",
                "INSERT INTO schedule (schedule_no, name, schedule_group, enabled) VALUES (803, 'OFF', 'T8', 'N')",
                "INSERT INTO action VALUES (801, 'Echo', '" + EchoAction.class.getName() + "')",
                "INSERT INTO action_parameter VALUES (801, 801, 'word')",
                "INSERT INTO action_instance VALUES (801, 801, 801, 1)",
                "INSERT INTO action_instance VALUES (802, 802, 801, 1)",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no, param_value) VALUES (801, 801, 'hello')",
                "INSERT INTO action_instance_value (action_instance_no, action_parameter_no, param_value) VALUES (802, 801, 'again')");
        Scheduler scheduler = SchedulerRepository.getInstance().lookup(ECSessionContext.getSystemName());
        schedule(scheduler, new JobDetail("RUN1", "T8", BusinessControllerInvokerJob.class));
        schedule(scheduler, new JobDetail("RUN2", "T8", StatefulBusinessControllerInvokerJob.class));
        schedule(scheduler, new JobDetail("OFF", "T8", BusinessControllerInvokerJob.class));

        String out = run("scheduler", "3");
        assertTrue(out, out.contains("ran T8.RUN1: " + EchoAction.class.getName() + ": status 0: hello as OPS committed"));
        assertTrue(out, out.contains("ran T8.RUN2: " + EchoAction.class.getName() + ": status 0: again as OPS"));
        assertTrue(out, out.contains("ran T8.OFF: not enabled"));
        assertEquals("0", query("SELECT status_code FROM schedule_history WHERE schedule_no = 801"));
        assertTrue(query("SELECT text FROM action_instance_history WHERE action_instance_no = 802").contains("again"));
        assertEquals("0", query("SELECT count(*) FROM schedule_history WHERE schedule_no = 803"));
    }

    private static void schedule(Scheduler scheduler, JobDetail job) throws Exception {
        SimpleTrigger trigger = new SimpleTrigger(job.getName(), job.getGroup());
        trigger.setStartTime(new Date(System.currentTimeMillis() + 500));
        scheduler.scheduleJob(job, trigger);
    }
}
