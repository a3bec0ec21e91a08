package com.ec.frmw.workflow.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;

/**
 * BusinessAction to generate task instances of process items.
 * The first due date is given by the user event parameter "date" in the format yyyy-MM-ddT00:00:00.
 *
 */

public class InstantiateTaskAction implements BusinessAction {

    private static final Logger log = Logger.getLogger(InstantiateTaskAction.class);

    private UserEvent userEvent;
    private String dateIso;
    private Calendar dateCal;
    private int numDays = 1; // Number of consecutive days to instantiate due dates for, starting from dateIso.

    /**
     * The pattern only accepts and produces a time part of exactly "T00:00:00", so a database
     * value with any other time fails to parse. Every date string in this class has the same fixed
     * width, which is why plain string comparison gives date order. One instance is shared by all
     * methods, so this object must not be used by more than one thread at a time.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T00:00:00'");

    /**
     * Reads all records from TASK_PROCESS_ITEM joined with TASK_PROCESS.
     * Task process items with no calendar-collection-id, will be regarded as calendar
     * based and their frequency used as cron expression. Frequency is expected in this case
     * to be a valid cron expression. For non calendar based task process items
     * the frequency field is expected to contain an integer indicating the
     * working day offset from end of previous month for positive offsets and start of
     * next month for negative offsets.
     * The method checks that TASK_PROCESS.START_DATE <= &lt;task due date&gt; <
     * TASK_PROCESS.END_DATE and that &lt;task due date&gt; >= TASK_PROCESS_ITEM.FIRST_DUE_DATE.
     *
     * @return A List of Task objects corresponding to either a calendar based or a working day offset task process item.
     */
    private List<Task> getCandidateTasks() throws BusinessActionExecuteException {

        // Nvl makes FIRST_DUE_DATE never null, so the compareTo calls on it cannot meet a null.
        // START_DATE gets no such default and is compared directly. END_DATE may be null and is
        // checked for that. Working day items whose trimmed frequency is '0' are excluded here.
        final String sql =
                "SELECT " +
                        "  i.object_id " +
                        ", i.task_description " +
                        ", to_char(Nvl(i.first_due_date,EcDp_System_Constants.Earliest_date),'YYYY-MM-DD\"T\"HH24:MI:SS') AS first_due_date " +
                        ", to_char(p.start_date,'YYYY-MM-DD\"T\"HH24:MI:SS') AS object_start_date " +
                        ", to_char(p.end_date,'YYYY-MM-DD\"T\"HH24:MI:SS') AS object_end_date " +
                        ", i.frequency " +
                        ", i.sort_order " +
                        ", i.bf_code " +
                        ", i.calendar_coll_id " +
                        "FROM  task_process_item i " +
                        ",     task_process p " +
                        "WHERE p.object_id=i.object_id " +
                        "AND   i.frequency IS NOT NULL " +
                        "AND   (i.calendar_coll_id IS NULL OR TRIM(i.frequency)!='0')";

        final List <TaskProcessItem> items = new ArrayList<TaskProcessItem>();

        Connection conn       = null;
        PreparedStatement stmt = null;
        ResultSet rs          = null;

        log.debug("Query: " + sql);

        //
        // Read records
        //

        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);
            rs   = stmt.executeQuery();

            while (rs.next()) {
                TaskProcessItem item = new TaskProcessItem();
                item.objectId        = rs.getString("OBJECT_ID");
                item.taskDecsription = rs.getString("TASK_DESCRIPTION");
                item.firstDueDate    = rs.getString("FIRST_DUE_DATE");
                item.objectStartDate = rs.getString("OBJECT_START_DATE");
                item.objectEndDate   = rs.getString("OBJECT_END_DATE");
                item.frequency       = rs.getString("FREQUENCY");
                item.calendarCollId  = rs.getString("CALENDAR_COLL_ID");
                item.bfCode          = rs.getString("BF_CODE");
                item.sortOrder       = rs.getInt("SORT_ORDER");

                // Store cached Calendar version of FIRST_DUE_DATE.
                item.firstDueDateCal = toCalendar(item.firstDueDate);

                // Set empty calendar-collection-id to null.
                item.calendarCollId = item.calendarCollId == null || item.calendarCollId.trim().length()==0 ? null : item.calendarCollId;

                items.add(item);
                if (log.isDebugEnabled()) {
                    log.debug("Fetched record: " + item);
                }
            }
        }
        catch (NamingException e) {
            throw new BusinessActionExecuteException("Failed to obtain DB connection. " + e.getMessage());
        }
        catch (SQLException e) {
            throw new BusinessActionExecuteException("Failed to read task process items from DB. " + e.getMessage());
        }
        catch (ParseException e) {
            throw new BusinessActionExecuteException("Failed to parse date or frequency during task process item read. " + e.getMessage());
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }

        if (log.isDebugEnabled()) {
            log.debug("Read " + items.size() + " TASK_PROCESS_ITEM records.");
        }

        //
        // Parse frequency
        //

        for (TaskProcessItem item : items) {
            // Each frequency is validated once, before any candidates are built, so one bad row
            // fails the run instead of failing part way through filtering.
            if (item.calendarCollId == null) { // Calendar based
                // Frequency is expected to be a cron expression. Use an empty CronTrigger object to check correctness.
                final CronTrigger ct = new CronTrigger();
                item.cronExpression = item.frequency;
                try {
                    ct.setCronExpression(item.cronExpression);
                }
                catch (ParseException e) {
                    String msg = "Invalid frequency encountered for (expected a cron expression): " + item;
                    log.debug(msg);
                    throw new BusinessActionExecuteException(msg + e.getMessage());
                }
            }
            else { // Working day offset based
                try {
                    // parseInt rejects surrounding spaces, so " 3" fails. The sign picks the
                    // reference date in retainByWorkingDayCalendar.
                    item.workingDayNumber = Integer.parseInt(item.frequency);
                }
                catch (NumberFormatException e) {
                    String msg = "Invalid frequency encountered for (expected a working day offset): " + item;
                    log.debug(msg);
                    throw new BusinessActionExecuteException(msg + e.getMessage());
                }
            }
        }

        //
        // Generate candidate task list for numDays days, starting from dateCal.
        //

        // Build task due date Calendar objects.
        List<Calendar> dueDateCalendars = new ArrayList<Calendar>();
        // Each day is a clone of dateCal shifted by i days, so dateCal itself is never moved.
        // Month ends roll over: day 30 of a 31-day month with numdays 3 gives days 30 and 31, then
        // day 1 of the next month.
        for (int i=0; i < numDays; i++) {
            Calendar dueDateCal = (Calendar)dateCal.clone();
            dueDateCal.add(Calendar.DAY_OF_MONTH, i);
            dueDateCalendars.add(dueDateCal);
        }

        // Apply object lifetime criteria to process items.
        List<Task> candidateTasks = new ArrayList<Task>();
        // Every day is paired with every item, so the list holds up to numDays × items entries,
        // ordered by day and then by item.
        Iterator<Calendar> calIt = dueDateCalendars.iterator();
        while (calIt.hasNext()){
            final Calendar dueDate = calIt.next();
            Iterator<TaskProcessItem> itemIt = items.iterator();
            while (itemIt.hasNext()){
                final TaskProcessItem item = itemIt.next();
                final String dueDateIso = toIsoDate(dueDate);
                // Start date is inclusive and end date exclusive: an object that ends on the due
                // day gets no task for that day. These string comparisons are only valid because
                // the SQL to_char and the formatter produce the same format.
                boolean lifetimeCheckFailed =
                        // Object has not started at or before the due date
                        item.objectStartDate.compareTo(dueDateIso) > 0 ||
                                // The first due date of the process item has not been reached by the due date
                                item.firstDueDate.compareTo(dueDateIso) > 0 ||
                                // Object has ended on or before the due date.
                                (item.objectEndDate != null && item.objectEndDate.compareTo(dueDateIso) <= 0);

                if (!lifetimeCheckFailed){
                    Task task = new Task();
                    task.taskType = "PROCESS";
                    task.taskProcessId = item.objectId;
                    task.sortOrder = item.sortOrder;
                    task.taskDescription = item.taskDecsription;
                    task.bfCode = item.bfCode;
                    task.taskDueDate = dueDateIso;
                    task.taskStatus = "OPEN";
                    task.responsible = null;
                    task.comments = null;
                    task.taskProcessItem = item;
                    candidateTasks.add(task);
                } else {
                    log.debug("Excluding task: Object lifetime violation. " + item);
                }
            }
        }

        return candidateTasks;
    }

    /**
     * Predicate method excluding tasks before TASK_PROCESS_ITEM.FIRST_DUE_DATE
     *
     * @param candidateTasks List of candidate tasks.
     * @return List of tasks with TASK.TASK_DUE_DATE>=TASK_PROCESS_ITEM.FIRST_DUE_DATE
     */
    private List<Task> retainByFirstDueDate(List<Task> candidateTasks) throws BusinessActionExecuteException {
        List<Task> taskList = new ArrayList<Task>();
        Iterator<Task> taskIt = candidateTasks.iterator();
        while (taskIt.hasNext()){
            Task task = taskIt.next();
            // The same fixed-width format makes this string comparison match date order.
            if (task.taskDueDate.compareTo(task.taskProcessItem.firstDueDate) >= 0) {
                taskList.add(task);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Excluding task: Before first due date. " + task);
                }
            }
        }
        return taskList;
    }

    /**
     * Predicate method excluding tasks due on dates other than those produced by the cron expression
     * in the TASK_PROCESS_ITEM.FREQUENCY field.
     *
     * @param candidateTasks List of candidate tasks.
     * @return List of candidate tasks with due dates matching the cron expression in the TASK_PROCESS_ITEM.FREQUENCY field.
     */
    private List<Task> retainByCronExpression(List<Task> candidateTasks) throws BusinessActionExecuteException {
        List<Task> taskList = new ArrayList<Task>();

        try {
            Iterator<Task> taskIt = candidateTasks.iterator();
            while (taskIt.hasNext()){
                final Task task = taskIt.next();
                boolean exclude = false;
                if (task.taskProcessItem.calendarCollId == null) { // Only consider calendar based task process items.
                    final CronTrigger ct = new CronTrigger();
                    final Calendar taskDueDateCal = toCalendar(task.taskDueDate);
                    final Date d = taskDueDateCal.getTime();
                    // The start time is set to midnight of the due day. Without it, the trigger's
                    // default start time could lie after the due day, and a due day in the past
                    // would never match. With dayOnly set to true, a fire time at any hour of the
                    // due day counts as a match.
                    ct.setStartTime(d);
                    ct.setCronExpression(task.taskProcessItem.cronExpression);
                    exclude = !ct.willFireOn(taskDueDateCal, true);
                }

                if (!exclude) {
                    taskList.add(task);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Excluding task: Due date does not match cron expression. " + task);
                    }
                }
            }
        } catch (ParseException e) {
            throw new BusinessActionExecuteException("Failed to evaluate cron expression. " + e.getMessage());
        }

        return taskList;
    }

    /**
     * Predicate method excluding tasks due on dates other than those produced by the working day offset
     * in the TASK_PROCESS_ITEM.FREQUENCY field.
     *
     * @param candidateTasks List of candidate tasks.
     * @return List of candidate tasks with due dates matching the working day offset in the TASK_PROCESS_ITEM.FREQUENCY field.
     */
    private List<Task> retainByWorkingDayCalendar(List<Task> candidateTasks) throws BusinessActionExecuteException {
        List<Task> taskList = new ArrayList<Task>();

        if (candidateTasks.size() == 0) return taskList; // Handle empty list.

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs          = null;

        try {
            final String sql =
                    "SELECT to_char(EcDp_Calendar.getCollWorkingDaysDate(?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?), 'YYYY-MM-DD\"T\"HH24:MI:SS') AS DAY FROM dual";

            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);

            Iterator<Task> taskIt = candidateTasks.iterator();
            while (taskIt.hasNext()){
                Task task = taskIt.next();
                boolean exclude = false;

                if (task.taskProcessItem.calendarCollId != null) { // Only consider working day based task process items.

                    // Reference date for working day offset. See doc in getCandidateTasks()
                    final String isoRefDate = task.taskProcessItem.workingDayNumber >= 0 ? getLastOfPreviousMonth(task.taskDueDate) : getFirstOfNextMonth(task.taskDueDate);

                    stmt.setString(1, task.taskProcessItem.calendarCollId);
                    stmt.setString(2, isoRefDate);
                    stmt.setInt(3, task.taskProcessItem.workingDayNumber);

                    rs   = stmt.executeQuery();
                    // If no row comes back, exclude stays false and the task is kept. The result
                    // must match the due date string exactly, including the "T00:00:00" suffix.
                    if (rs.next()) {
                        String date = rs.getString("DAY");
                        exclude = !date.equals(task.taskDueDate);
                    }
                }

                if (!exclude) {
                    taskList.add(task);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Excluding task: Due date does not correspond to working day number. " + task);
                    }
                }
            }
        } catch (ParseException e) {
            throw new BusinessActionExecuteException("Failed to convert calculated working day to Calendar. " + e.getMessage());
        } catch (SQLException e) {
            throw new BusinessActionExecuteException("Failed perform working day calculation. " + e.getMessage());
        } catch (NamingException e) {
            throw new BusinessActionExecuteException("Failed to obtain DB connection. " + e.getMessage());
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }

        return taskList;
    }

    /**
     * Check to exclude already existing tasks.
     *
     * @param candidateTasks List of candidate tasks.
     * @return List of candidate tasks which have not yet been inserted into TASK.
     */
    private List<Task> retainByExistenceCheck(List<Task> candidateTasks) throws BusinessActionExecuteException {
        List<Task> taskList = new ArrayList<Task>();

        // An empty list returns before any connection is opened.
        if (candidateTasks.size() == 0) return taskList; // Handle empty list.

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs          = null;

        // Identity is due date, type, process id and description. A task whose description has
        // changed therefore counts as new, while changes to sort order or BF code do not.
        final String sql =
                    "SELECT 1 FROM task WHERE task_due_date=to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS') AND task_type=? AND task_process_id=? AND task_description=?";
        try {

            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);

            Iterator<Task> it = candidateTasks.iterator();
            while (it.hasNext()){
                Task task = it.next();

                stmt.setString(1, task.taskDueDate);
                stmt.setString(2, task.taskType);
                stmt.setString(3, task.taskProcessId);
                stmt.setString(4, task.taskDescription);
                rs   = stmt.executeQuery();

                // Check for existence of task in DB
                if (!rs.next()) {
                    taskList.add(task);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Excluding task: Task already exists. " + task);
                    }
                }
            }
        } catch (SQLException e) {
            throw new BusinessActionExecuteException("Failed perform working day calculation. " + e.getMessage());
        } catch (NamingException e) {
            throw new BusinessActionExecuteException("Failed to obtain DB connection. " + e.getMessage());
        } finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }

        return taskList;
    }

    /**
     * Insert Task records into TASK
     * @param tasks Task records to insert.
     * @return Number of records inserted.
     */
    private int insertTasks(List<Task> tasks) throws BusinessActionExecuteException {

        if (tasks.size() == 0) return 0; // Handle empty list.

        Connection conn       = null;
        PreparedStatement stmt = null;
        ResultSet rs          = null;

        int recordCount = 0;

        final String sql =
                "INSERT INTO task (" +
                "task_due_date, task_type, task_process_id, sort_order, task_description, business_function_no, task_status" +
                ") VALUES (to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?, ?, ?, ?)";


        try {
            conn = ConnectionFactory.getConnection();
            stmt = conn.prepareStatement(sql);

            Iterator<Task> it = tasks.iterator();
            while (it.hasNext()){
               final Task task = it.next();

               stmt.setString(1, task.taskDueDate);
                stmt.setString(2, task.taskType);
                stmt.setString(3, task.taskProcessId);
                stmt.setInt(4, task.sortOrder);
                stmt.setString(5, task.taskDescription);
                stmt.setString(6, task.bfCode);
                stmt.setString(7, task.taskStatus);

               // The update counts are summed, so the result is the number of rows the driver
               // reports, not the list size.
               recordCount += stmt.executeUpdate();
            }
        }
        catch (NamingException e) {
            throw new BusinessActionExecuteException("Failed to obtain DB connection. " + e.getMessage());
        }
        catch (SQLException e) {
            throw new BusinessActionExecuteException("Failed to insert task process items. " + e.getMessage());
        }
        finally {
            ConnectionFactory.cleanUp(conn, stmt, rs);
        }
        return recordCount;
    }



    /**
     * Converts a date string in the format 'yyyy-MM-ddT00:00:00' to the corresponding
     * java.util.Calendar object
     *
     * @param isoDate a date string in the format 'yyyy-MM-ddT00:00:00'
     * @return java.util.Calendar object
     */
    private Calendar toCalendar(String isoDate) throws ParseException {
        Date d = formatter.parse(isoDate);
        // The Calendar and the formatter both use the default time zone, so parsing and then
        // formatting returns the same string.
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Converts a java.util.Calendar object to a date string in the format 'yyyy-MM-ddT00:00:00'
     *
     * @param cal java.util.Calendar object.
     * @return a date string
     */
    private String toIsoDate(Calendar cal) {
        return formatter.format(cal.getTime());
    }

    /**
     * Calculates the date of the last day of the month before the month of the supplied date string
     *
     * @param isoDate date string in ISO format 'yyyy-MM-ddT00:00:00'
     * @return The date of the last day of the month before the month of the supplied date. ISO format 'yyyy-MM-ddT00:00:00'
     */
    private String getLastOfPreviousMonth(String isoDate) throws ParseException {
        // First of the month
        Calendar cal = toCalendar(isoDate);
        // Moving to day 1 and then back one day crosses year boundaries too: any day in January
        // gives 31 December of the previous year.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Step back 1 day to get the last of the previous month.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        return toIsoDate(cal);
    }

    /**
     * Calculates the date of the first day of the month after the month of the supplied date string
     *
     * @param isoDate date string in ISO format 'yyyy-MM-ddT00:00:00'
     * @return The date of the first day of the month after the month of the supplied date string.
     * ISO format 'yyyy-MM-ddT00:00:00'
     */
    private String getFirstOfNextMonth(String isoDate) throws ParseException {
        Calendar cal = toCalendar(isoDate);
        // Setting day 1 before adding the month keeps the result on the first: a date of 31
        // January gives 1 February, and any day in December gives 1 January of the next year.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);

        return toIsoDate(cal);
    }

    /**
     * The BusinessAction entry point.
     *
     * @param conn The DB Connection supplied by the ECCORE framework.
     * @return UserEventResponse instance.
     * @throws BusinessActionExecuteException
     */
    public Object execute (Connection conn) throws BusinessActionExecuteException{

        StringBuffer executionSummary = new StringBuffer();

        // The in-memory filters run first. This shrinks the list before the per-task database
        // queries run. The existence check comes last, just before the insert, so only surviving
        // tasks are looked up. The cron and working day filters each touch only their own kind of
        // item, so their relative order does not change the result.
        List<Task> taskList = getCandidateTasks();
        log.info("Initial number of candidate tasks: " + taskList.size());
        executionSummary.append("Number of candidate tasks: ");
        executionSummary.append(taskList.size());

        taskList = retainByFirstDueDate(taskList);
        log.info("Number of candidate tasks left after due date check: " + taskList.size());
        executionSummary.append("\n");
        executionSummary.append("Number of candidate tasks left after due date check: ");
        executionSummary.append(taskList.size());

        taskList = retainByCronExpression(taskList);
        log.info("Number of candidate tasks left after cron expression evaluation: " + taskList.size());
        executionSummary.append("\n");
        executionSummary.append("Number of candidate tasks left after cron expression evaluation: ");
        executionSummary.append(taskList.size());

        taskList = retainByWorkingDayCalendar(taskList);
        log.info("Number of candidate tasks left after working day check: " + taskList.size());
        executionSummary.append("\n");
        executionSummary.append("Number of candidate tasks left after working day check: ");
        executionSummary.append(taskList.size());

        taskList = retainByExistenceCheck(taskList);
        log.info("Number of candidate tasks left after existence check: " + taskList.size());
        executionSummary.append("\n");
        executionSummary.append("Number of candidate tasks left after existence check: ");
        executionSummary.append(taskList.size());

        int recordCount = insertTasks(taskList);
        log.info("Number tasks inserted: " + recordCount);
        executionSummary.append("\n");
        executionSummary.append("Number tasks inserted: ");
        executionSummary.append(recordCount);

        UserEventResponse response = new UserEventResponse();
        response.setStatusCode(0);
        response.setText(executionSummary.toString());

        return response;
    }

    /**
     *  The UserEvent parameter "date" contains the date for which all execution conditions will be evaluated against.
     *  The UserEvent parameter "numdays" indicates how many consecutive days to instantiate, starting from "date".
     */
    public void init(UserEvent userEvent) throws UnableToMakeBusinessAction{
        String date    = userEvent.getParameter("date");
        String numdays = userEvent.getParameter("numdays");

        if (log.isDebugEnabled()) {
            log.debug("Found user event parameter: date=\"" + date + "\"");
            log.debug("Found user event parameter: numdays=" + numdays);
        }

        this.userEvent = userEvent;

        dateIso = date;

        //
        // Check values of parameters "date".
        //

        if (dateIso == null) {
            throw new UnableToMakeBusinessAction("Missing user event parameter \"date\".");
        }

        try {
            // "date" must carry the exact "T00:00:00" time, otherwise this throws.
            dateCal = toCalendar(dateIso);
        } catch (ParseException e) {
            throw new UnableToMakeBusinessAction("Invalid value for user event parameter \"date=" + dateIso + "\". " + e.getMessage());
        }

        //
        // Check values of optional parameters "numdays".
        //

        try {
            // If "numdays" is absent, the default of 1 stays in place.
            if(numdays != null) numDays = Integer.parseInt(numdays);
        } catch (NumberFormatException e) {
            throw new UnableToMakeBusinessAction("Invalid value for user event parameter \"numdays=" + numdays + "\". " + e.getMessage());
        }

        // Zero or negative values are rejected here, because they would build no due days at all
        // and the run would insert nothing.
        if(numDays < 1) {
            throw new UnableToMakeBusinessAction("Invalid value for user event parameter \"numdays=" + numdays + "\". Expected a value greater than 0.");
        }

    }

    /**
     * Inner class to keep TASK_PROCESS_ITEM record data and additional fields
     * to carry intermediate values during calculations.
     */
    private class TaskProcessItem {
        private String objectId;
        private String taskDecsription;
        private String firstDueDate;
        private String objectStartDate;
        private String objectEndDate;
        private String frequency;
        private String calendarCollId;
        private int sortOrder;
        private String bfCode;

        /**
         * These fields are derived rather than read. cronExpression is set only for calendar based
         * items, and workingDayNumber only for working day items; it stays 0 for the others.
         */
        private Calendar firstDueDateCal;
        private String cronExpression;
        private int workingDayNumber;

        public String toString() {
            return new StringBuilder()
                    .append("{OBJECT_ID='").append(objectId)
                    .append("', TASK_DESCRIPTION='").append(taskDecsription)
                    .append("', FIRST_DUE_DATE='").append(firstDueDate)
                    .append("', OBJECT_START_DATE='").append(objectStartDate)
                    .append("', OBJECT_END_DATE='").append(objectEndDate)
                    .append("', FREQUENCY='").append(frequency)
                    .append("', CALENDAR_COLL_ID='").append(calendarCollId)
                    .append("', BF_CODE='").append(bfCode)
                    .append("', SORT_ORDER=").append(sortOrder)
                    .append("}").toString();
        }
    }

    /**
     * Inner class to keep TASK record data and additional fields
     * to carry intermediate values during calculations.
     */
    private class Task {
        private String taskType;
        private String taskProcessId;
        private int sortOrder;
        private String taskDescription;
        private String bfCode;
        private String taskDueDate;
        private String taskStatus;
        private String responsible;
        private String comments;
        /**
         * toString reads fields through this reference, so it must be set before a Task is logged.
         */
        private TaskProcessItem taskProcessItem;

        public String toString() {
        return new StringBuilder()
                .append("{taskType='").append(taskType)
                .append("', taskProcessId='").append(taskProcessId)
                .append("', sortOrder=").append(sortOrder)
                .append(", taskDescription='").append(taskDescription)
                .append("', bfCode='").append(bfCode)
                .append("', taskDueDate='").append(taskDueDate)
                .append("', firstDueDate='").append(taskProcessItem.firstDueDate)
                .append("', freqCode='").append(taskProcessItem.frequency)
                .append("', calendarCollectionId='").append(taskProcessItem.calendarCollId)
                .append("'}").toString();
        }
    }
}
