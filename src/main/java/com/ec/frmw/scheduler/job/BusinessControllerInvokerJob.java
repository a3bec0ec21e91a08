/*
 * Uses one connection for the whole run: it reads the schedule row, stops early with only a job
 * result when the schedule is missing, disabled or pinned elsewhere, and then loads the schedule's
 * action instances into memory. Each action runs with its output captured in a UTF-8 buffer and
 * gets a status of 0 or 2. Its output and status are written as an action history row. The highest
 * status and the joined outputs then become one schedule history row and the Quartz job result.
 * The session user is set only around each action run.
 */
package com.ec.frmw.scheduler.job;

import com.ec.eccore.controller.FrontController;
import com.ec.eccore.controller.event.ActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs a schedule when its trigger fires: finds the schedule row by the job's name and group, and
 * runs the business action of each of its action instances with the instance's parameter values,
 * as its run-as user, the way FrontController runs a screen action. Each run is written to
 * action_instance_history and schedule_history. A schedule that is not enabled, or is pinned to
 * another node, does not run.
 */
public class BusinessControllerInvokerJob implements Job {

    private static final Logger log = Logger.getLogger(BusinessControllerInvokerJob.class);

    /**
     * Columns are read by position (1 schedule_no, 2 enabled, 3 pin_to, 4 run_as_user, 5
     * log_level), so reordering this select breaks the reads in execute.
     */
    private static final String Q_SCHEDULE = "SELECT schedule_no, enabled, pin_to, run_as_user, log_level"
            + " FROM schedule WHERE name = ? AND schedule_group = ?";
    /**
     * Instances run by sort_order; equal sort orders run in action_instance_no order.
     */
    private static final String Q_ACTIONS = "SELECT ai.action_instance_no, a.action_class"
            + " FROM action_instance ai, action a WHERE ai.action_no = a.action_no AND ai.schedule_no = ?"
            + " ORDER BY ai.sort_order, ai.action_instance_no";
    /**
     * Gives parameter name and value pairs; an instance with no values yields an empty map.
     */
    private static final String Q_VALUES = "SELECT p.name, v.param_value"
            + " FROM action_instance_value v, action_parameter p"
            + " WHERE v.action_parameter_no = p.action_parameter_no AND v.action_instance_no = ?";
    /**
     * status_code is written as 0 when the action succeeded and 2 when it failed.
     */
    private static final String I_ACTION_HISTORY = "INSERT INTO action_instance_history"
            + " (action_instance_no, daytime, status_code, text) VALUES (?, ?, ?, ?)";
    private static final String I_SCHEDULE_HISTORY = "INSERT INTO schedule_history"
            + " (schedule_no, daytime, status_code, text) VALUES (?, ?, ?, ?)";

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The Quartz job name and group are matched against schedule.name and schedule_group.
        String name = context.getJobDetail().getName();
        String group = context.getJobDetail().getGroup();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            ps = conn.prepareStatement(Q_SCHEDULE);
            ps.setString(1, name);
            ps.setString(2, group);
            rs = ps.executeQuery();
            // A missing schedule ends the job normally; none of the three early returns writes a
            // history row, and the finally block still closes conn, ps and rs.
            if (!rs.next()) {
                context.setResult("no schedule " + group + "." + name);
                return;
            }
            int scheduleNo = rs.getInt(1);
            String pinTo = rs.getString(3);
            String user = rs.getString(4);
            String level = rs.getString(5);
            // The enabled column is interpreted by SchedulerUtil.isTrue.
            if (!SchedulerUtil.isTrue(rs.getString(2))) {
                context.setResult("not enabled");
                return;
            }
            // A null or empty pin_to lets any node run the schedule; otherwise it must equal this
            // node's SchedulerUtil.getECSchedulePinTo value.
            if (!SchedulerUtil.isNullOrEmpty(pinTo) && !pinTo.equals(SchedulerUtil.getECSchedulePinTo())) {
                context.setResult("pinned to " + pinTo);
                return;
            }
            // Closes the schedule query before ps and rs are reassigned, since the finally block
            // would only close the last ones.
            ConnectionFactory.cleanUp(ps, rs);
            // Taken before any action runs, so the schedule history row holds the start time while
            // each action row holds that action's end time.
            Timestamp started = new Timestamp(System.currentTimeMillis());

            // All instances are read, and their result set closed, before runAction and values
            // issue further statements on the same connection.
            List<Object[]> instances = new ArrayList<Object[]>();
            ps = conn.prepareStatement(Q_ACTIONS);
            ps.setInt(1, scheduleNo);
            rs = ps.executeQuery();
            while (rs.next()) {
                instances.add(new Object[] {rs.getInt(1), rs.getString(2)});
            }
            ConnectionFactory.cleanUp(ps, rs);
            rs = null;

            // With statuses of only 0 and 2, one failed action makes the schedule's status 2.
            int worst = 0;
            StringBuilder summary = new StringBuilder();
            for (Object[] instance : instances) {
                int instanceNo = (Integer) instance[0];
                String className = (String) instance[1];
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                int status;
                // The try-with-resources closes the stream before the buffer is read below, so all
                // printed output is in it.
                try (PrintStream out = new PrintStream(text, true, "UTF-8")) {
                    try {
                        // values is called inside this try, so a failure reading an instance's
                        // parameters counts as that action failing and later actions still run; a
                        // false result from runAction gives status 2.
                        status = runAction(context.getJobDetail().getFullName(), className,
                                values(conn, instanceNo), user, level, out) ? 0 : 2;
                    } catch (Exception e) {
                        log.error("Schedule " + group + "." + name + " action " + className + " failed", e);
                        out.println(className + ": error: " + e);
                        status = 2;
                    }
                }
                // trim drops the newline that println leaves at the end.
                String result = new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
                writeHistory(conn, I_ACTION_HISTORY, instanceNo, new Timestamp(System.currentTimeMillis()), status,
                        result);
                worst = Math.max(worst, status);
                // Outputs "A done" and "B: error: x" give "A done; B: error: x"; newlines inside
                // one output become spaces.
                summary.append(summary.length() == 0 ? "" : "; ").append(result.replace('\n', ' '));
            }
            // A schedule without action instances still gets a history row, with status 0.
            if (instances.isEmpty()) {
                summary.append("no business actions");
            }
            writeHistory(conn, I_SCHEDULE_HISTORY, scheduleNo, started, worst, summary.toString());
            context.setResult(summary.toString());
        } catch (Exception e) {
            log.error("Schedule " + group + "." + name + " failed", e);
            throw new JobExecutionException(e);
        } finally {
            ConnectionFactory.cleanUp(conn, ps, rs);
        }
    }

    /** Runs one business action as a one-action screen action of its own. */
    private boolean runAction(String stateId, String className, Map<String, String> params, final String user,
            String level, PrintStream out) throws Exception {
        // A one-action configuration is built in memory, named by the state id, whose single
        // businessaction element names the class to run.
        Element action = DocumentHelper.createElement("action").addAttribute("name", stateId);
        action.addElement("businessaction").addAttribute("class", className);
        // The lambda is the Principal's getName, returning the run-as user; no user gives no
        // principal.
        Principal principal = user == null ? null : () -> user;
        UserEvent userEvent = new UserEvent(stateId, DocumentHelper.createDocument(DocumentHelper.createElement("data")),
                params, principal, new ActionConfig(action));
        // log4j's Level.toLevel maps an unrecognised name to DEBUG.
        if (level != null) {
            Logger.getLogger(className).setLevel(Level.toLevel(level));
        }
        // During the action, ECSessionContext.getUserId returns this user; a null user falls back
        // to the default user from the settings.
        ECSessionContext.setUserId(user);
        try {
            return FrontController.runBusinessActions(userEvent, out);
        } finally {
            // Cleared in finally so the thread returns to the default user even when the action
            // throws.
            ECSessionContext.setUserId(null);
        }
    }

    /**
     * A parameter name that appears twice keeps the value of the last row read.
     */
    private Map<String, String> values(Connection conn, int instanceNo) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        try (PreparedStatement ps = conn.prepareStatement(Q_VALUES)) {
            ps.setInt(1, instanceNo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    params.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return params;
    }

    private void writeHistory(Connection conn, String insert, int no, Timestamp daytime, int status, String text)
            throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            ps.setInt(1, no);
            ps.setTimestamp(2, daytime);
            ps.setInt(3, status);
            // Stored text is cut to 4000 characters.
            ps.setString(4, truncate(text));
            ps.executeUpdate();
        }
    }

    private static String truncate(String text) {
        // A 4500-character text keeps its first 4000 chars; the limit counts Java chars, not
        // bytes.
        return text.length() > 4000 ? text.substring(0, 4000) : text;
    }
}
