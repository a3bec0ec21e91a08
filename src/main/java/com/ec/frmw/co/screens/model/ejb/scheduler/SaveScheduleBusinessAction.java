/*
 * Keeps Quartz jobs and triggers in step with schedule rows saved through the screen. create
 * builds a job with either a one-shot simple trigger or a cron trigger from the element's fields.
 * modify rebuilds the stored trigger, or adjusts its dates, and reschedules it. remove unschedules
 * the trigger and then deletes the schedule's rows from its dependent tables. afterDao fills
 * defaults on newly created schedule rows. validateForEnable guards enabling, and checkName picks
 * an unused trigger name when the stateful flag changes.
 */
package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.quartz.SchedulerUtil;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.scheduler.job.BusinessControllerInvokerJob;
import com.ec.frmw.scheduler.job.StatefulBusinessControllerInvokerJob;
import com.ec.frmw.scheduler.model.CronExpression;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;

import javax.naming.NamingException;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * This business action is called for the entity: schedule
 */
public class SaveScheduleBusinessAction
    extends AbstractSaveScheduleBusinessAction {
  /**
   * Fills in default log level, run-as user and misfire handling for a newly created schedule.
   */
  private static final String Q_SCHEDULE_USER_DEFAULTS = "UPDATE schedule" +
      " SET log_level = (SELECT CODE FROM prosty_codes WHERE code_type = 'LOG4J_LEVEL' AND is_default = 'Y')," +
      " run_as_user = ?," +
      " ignore_misfire = 'N'" +
      " WHERE NAME = ? AND schedule_group = ?" +
      " AND log_level IS NULL AND ignore_misfire IS NULL AND run_as_user IS NULL";

  /**
   * Creates a new SaveScheduleBusinessAction object.
   */
  public SaveScheduleBusinessAction() {
    super();
  }

  /**
   * Unschedules the trigger before touching the database, so a scheduler failure aborts before any
   * row is deleted. NAME and FUNCTIONAL_AREA_ID identify both the Quartz trigger and the schedule
   * row, where they are stored as name and schedule_group.
   */
  @SuppressWarnings("unchecked")
  protected void remove(Element obj) throws BusinessActionExecuteException {
    String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
    String name = SchedulerUtil.getValue("NAME", obj);

    try {
      getScheduler().unscheduleJob(name, group);
    }
    catch (SchedulerException e) {
      log.debug("Could not remove trigger: " + e.getMessage());
      throw new BusinessActionExecuteException("Could not remove trigger: " +
          e.getMessage(), e);
    }

    // Child rows go first. The history, macro and value deletes find their rows by joining
    // action_instance to schedule, so deleting action_instance or schedule earlier would leave
    // those rows unmatched. The first SQLException stops the sequence and leaves the later tables
    // untouched.
    runQuery("DELETE action_instance_history WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)", name, group);
    runQuery("DELETE action_instance_macro WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)", name, group);
    runQuery("DELETE action_instance_value WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)", name, group);
    runQuery("DELETE action_instance WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)", name, group);
    runQuery("DELETE schedule_history WHERE schedule_no in (select schedule_no from schedule where name = ? and schedule_group = ?)", name, group);
    runQuery("DELETE schedule WHERE schedule_no in (select schedule_no from schedule where name = ? and schedule_group = ?)", name, group);
    // Detaching takes the element out of its parent document, so later XPath selections over that
    // document pass it over.
    obj.detach();
  }

  /**
   * Runs setDefaults for each object element whose status is 'create'; with none, no query runs.
   * The UPDATE can only change a schedule row that already exists, so the new rows must be written
   * before this is called.
   */
  protected void afterDao()
      throws BusinessActionExecuteException {
    // Set default values
    Iterator it = getData().selectNodes("/data/object[@status='create']").iterator();

    while (it.hasNext()) {
      setDefaults((Element) it.next());
    }
  }

  /**
   * The run-as user bound here is the current session user's id. The UPDATE also requires
   * log_level, ignore_misfire and run_as_user to all be null, so a row with any of them already
   * set, or a second call for the same row, changes nothing.
   */
  private void setDefaults(Element obj)
      throws BusinessActionExecuteException {
    String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
    String name = SchedulerUtil.getValue("NAME", obj);
    PreparedStatement ps = null;

    try {
      ps = getConnection().prepareStatement(Q_SCHEDULE_USER_DEFAULTS);

      ps.setString(1, ECSessionContext.getUserId(userEvent.getUserPrincipal()));
      ps.setString(2, name);
      ps.setString(3, group);
      ps.executeUpdate();
      ps.close();
    }
    catch (SQLException e) {
      log.debug("Could not set defaults on Schedule: " + name + "." + group +
          " :: Because " + e.getMessage());
      throw new BusinessActionExecuteException("Could not set defaults on Schedule: " +
          name + "." + group + ":: Because " + e.getMessage(), e);
    }
    finally {
      ConnectionFactory.cleanUp(ps, null);
    }
  }

  /**
   * Binds name then group to the first two placeholders, so every query passed here must take
   * exactly those two parameters in that order. Any SQLException is rethrown with the schedule
   * named as name.group.
   */
  private void runQuery(String query, String name, String group) throws BusinessActionExecuteException {
    PreparedStatement ps = null;
    try {
      ps = getConnection().prepareStatement(query);

      ps.setString(1, name);
      ps.setString(2, group);
      ps.execute();
      ps.close();
    }
    catch (SQLException e) {
      log.debug("Could not remove Schedule: " + name + "." + group +
          " :: Because " + e.getMessage());
      throw new BusinessActionExecuteException("Could not remove Schedule: " +
          name + "." + group + ":: Because " + e.getMessage(), e);
    }
    finally {
      ConnectionFactory.cleanUp(ps, null);
    }
  }

  /**
   * Check that user has a valid "RUN AS USER" and that the schedule has at least one business action
   * before allowing the schedule to be enabled.
   *
   * @param name - Name of Schedule
   * @param group - Name of Group
   *
   * @throws BusinessActionExecuteException If enable would fail
   */
  protected void validateForEnable(String name, String group) throws BusinessActionExecuteException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    String message = null;
    try{

      ps = getConnection().prepareStatement("select RUN_AS_USER, schedule_no from " +
                                              "schedule where name = ? and schedule_group = ?");

      ps.setString(1, name);
      ps.setString(2, group);
      rs = ps.executeQuery();
      // Here -1 means no schedule row matched. In that case the action check is skipped, message
      // stays null and the method returns quietly. Example: a row with an empty RUN_AS_USER and no
      // action_instance rows gives 'Run As User Not Defined and No Business Actions Defined'.
      int no = -1;
      if (rs.next()) {
        if (SchedulerUtil.isNullOrEmpty(rs.getString(1))) {
          message = "Run As User Not Defined";
        }
        no = rs.getInt(2);
      }
      // The first statement and result set are released before the variables are reused for the
      // second query, and the finally block cleans up whichever pair is current.
      ConnectionFactory.cleanUp(ps, rs);
      if (no != -1) {
        ps = getConnection().prepareStatement("select * from action_instance " +
                                            "where schedule_no = ?");
        ps.setInt(1, no);
        rs = ps.executeQuery();

        if (!rs.next()) {
          if (message != null) {
            message = message + " and No Business Actions Defined";
          }
          else {
            message = "No Business Actions Defined";
          }
        }
        ConnectionFactory.cleanUp(ps,rs);
      }

    } catch (SQLException e) {
      log.error("Could not validate for enable against database",e);
      throw new BusinessActionExecuteException("Could not validate for enable against database: " + e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(ps, rs);
    }

    if (message != null) {
      throw new BusinessActionExecuteException(message);
    }
  }

  /**
   * Builds a fresh job and trigger from the element and schedules them under NAME and
   * FUNCTIONAL_AREA_ID. modify also falls back to this method when no trigger is stored.
   */
  protected void create(Element obj) throws BusinessActionExecuteException {
    log.debug("CREATING THE SCHEDULE");
    log.debug(obj.asXML());

    String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
    String name = SchedulerUtil.getValue("NAME", obj);

    // Do we want an instance and also will there be only one?
    boolean stateful = SchedulerUtil.isTrue(SchedulerUtil.getValue("STATEFUL_IND",
          obj, ""));

    String sdate = SchedulerUtil.getValue("START_DATE", obj);
    String edate = SchedulerUtil.getValue("END_DATE", obj, "");
    String sched = SchedulerUtil.getValue("SCHEDULE_TYPE", obj, "");

    JobDetail jobDetail = null;
    Trigger trigger = null;

    	try {
    		// The stateful flag only chooses the job class: StatefulBusinessControllerInvokerJob
    		// when it is set, BusinessControllerInvokerJob otherwise.
    		if (stateful) {
    			jobDetail = new JobDetail(name, group, StatefulBusinessControllerInvokerJob.class);
    		} else {
    			jobDetail = new JobDetail(name, group, BusinessControllerInvokerJob.class);
    		}

    		// SCHEDULE_TYPE 'ONCE', in any case, gets a SimpleTrigger, which fires a single time
    		// by default. The job is made durable so Quartz keeps it stored once that trigger is
    		// done. Any other value goes through CronExpression.Create, and a ParseException
    		// aborts the create.
    		if ("ONCE".equalsIgnoreCase(sched)) {
    			trigger = new SimpleTrigger(name, group);
    			jobDetail.setDurability(true);
    		} else {
    			String expr = CronExpression.Create(sched);
    			trigger = new CronTrigger(name, group, name, group, expr);
    			SchedulerUtil.initCronTrigger((CronTrigger) trigger, expr);
    		}
    	} catch ( ParseException e ) {
    		log.debug( "Could not create Trigger with defaults" + e.getMessage(), e );
    		throw new BusinessActionExecuteException( "Creation of Trigger Failed", e );
    	}

      // An empty END_DATE leaves no end time, but START_DATE is always parsed. A bad start date
      // therefore fails here, before anything is scheduled.
      setEndDate(edate, trigger);
      setStartDate(sdate, trigger);

      try {
        // scheduleJob adds the job as well as the trigger, so an existing job with the same name
        // and group is deleted first to avoid a clash.
        if (null != getScheduler().getJobDetail(name,group)) {
          getScheduler().deleteJob(name, group);
        }
        getScheduler().scheduleJob(jobDetail, trigger);
      }
      catch (SchedulerException e) {
        log.debug("Schedulejob Failed:" + e.getMessage(), e);
        throw new BusinessActionExecuteException( "ScheduleJob Failed", e );
      }
  }

  /**
   * Reads the changed fields, renames if the stateful flag changed, and validates enabling. With
   * no stored trigger it hands over to create. Otherwise it builds a new trigger when
   * SCHEDULE_TYPE changed, or resets the changed dates on the stored one, and then reschedules.
   */
  protected void modify(Element obj) throws BusinessActionExecuteException {
    String group;
    String name;
    String sdate;
    String edate;
    String sched;
    boolean enabled;
    boolean stateful;
    Trigger trigger;

    log.debug("MODIFY");

    group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
    name = SchedulerUtil.getValue("NAME", obj);
    Element enabledElement = SchedulerUtil.getElement("ENABLED", obj);
    enabled = SchedulerUtil.isTrue(SchedulerUtil.getValue(enabledElement));
    sdate = SchedulerUtil.getValue("START_DATE", obj);
    edate = SchedulerUtil.getValue("END_DATE", obj, "");
    sched = SchedulerUtil.getValue("SCHEDULE_TYPE", obj, "");
    stateful = SchedulerUtil.isTrue(SchedulerUtil.getValue("STATEFUL_IND", obj, ""));

    log.debug("GROUP: " + group);
    log.debug("NAME: " + name);
    log.debug("EDATE : " + edate);
    log.debug("SDATE : " + sdate);
    log.debug("sched : " + sched);

    // Only when STATEFUL_IND changed does checkName return the first name in this group not found
    // in qrtz_triggers. The trigger lookup and the rescheduling below then use that name.
    if (SchedulerUtil.isModify("STATEFUL_IND", obj)) {
      // If we have changed instances
      try {
        name = checkName(getConnection(), name, group);
      } catch ( SQLException | NamingException e ) {
        log.debug("ReSchedulejob Failed:" + e.getMessage(), e);
        throw new BusinessActionExecuteException("ReScheduleJob Failed. Not able to calculate new name", e);
      }
    }

    try {
      trigger = getScheduler().getTrigger(name, group);
      getScheduler().getJobDetail(name, group);
    }
    catch (SchedulerException e) {
      log.debug("Trigger Get:" + e.getMessage(), e);
      throw new BusinessActionExecuteException("Could not getTrigger:", e);
    }

    // Perform validation on enable
    if (enabled && SchedulerUtil.isModify(enabledElement)) {
      // Runs only when ENABLED is true and was changed in this request; a failed check stops the
      // save before the trigger is touched. The stored schedule's name is checked, not the one
      // checkName made.
      validateForEnable(SchedulerUtil.getValue("NAME", obj), group);
      // set PIN_TO of schedule to the current application server node
      String pinNode = SchedulerUtil.getECSchedulePinTo();
      // The object and its PIN_TO element are flagged status 'modify', and PIN_TO's datavalue is
      // set to the node from getECSchedulePinTo().
      Element pinEl = SchedulerUtil.getElement("PIN_TO",obj);
      obj.addAttribute("status", "modify");
      pinEl.addAttribute("status", "modify");
      pinEl.addAttribute("datavalue", pinNode);
    }

    // When no trigger is stored under this name, for example a new name from checkName, create
    // builds everything again. Note that create reads NAME from the element, not the name computed
    // above.
    if (null == trigger) {
      create(obj);
      return;
    }

    // A new SCHEDULE_TYPE means a new trigger object bound to the same job name and group, so both
    // dates must be applied to it. Otherwise the stored trigger keeps its settings and only the
    // dates that changed are reset.
    if (SchedulerUtil.isModify("SCHEDULE_TYPE", obj)) {
      if ("ONCE".equalsIgnoreCase(sched)) {
        trigger = new SimpleTrigger(name, group);
        trigger.setJobName(name);
        trigger.setJobGroup(group);

      }
      else {
        try {
          trigger = new CronTrigger(name, group, name, group, CronExpression.Create(sched));
          SchedulerUtil.initCronTrigger((CronTrigger) trigger, CronExpression.Create(sched));
        }
        catch (ParseException e) {
          log.debug("Bad Cron Expression:" + e.getMessage(), e);
          throw new BusinessActionExecuteException("Bad Cron Expression", e);
        }
      }

      setStartDate(sdate, trigger);
      setEndDate(edate, trigger);

    } else {
      if (SchedulerUtil.isModify("START_DATE", obj)) {
        setStartDate(sdate, trigger);
      }

      if (SchedulerUtil.isModify("END_DATE", obj)) {
        setEndDate(edate, trigger);
      }
    }

    SchedulerUtil.setLastUpdated(trigger);

    try {
      // If stateful ind changed
      if (SchedulerUtil.isModify("STATEFUL_IND", obj)) {
        JobDetail jobDetail = null;
        if (stateful) {
          jobDetail = new JobDetail(name, group, StatefulBusinessControllerInvokerJob.class);
        } else {
          jobDetail = new JobDetail(name, group, BusinessControllerInvokerJob.class);
        }

        getScheduler().unscheduleJob(name, group);
        getScheduler().scheduleJob(jobDetail, trigger);
      } else {
        getScheduler().rescheduleJob(name, group, trigger);
      }
    }
    catch (SchedulerException e) {
      log.debug("ReSchedulejob Failed:" + e.getMessage(), e);
      throw new BusinessActionExecuteException("ReScheduleJob Failed", e);
    }

    log.debug("P_DESCRIPTION: DESCRIPTION");
    log.debug("Obj: " + obj.asXML());
    log.debug("enabledElement:" + enabledElement.asXML());
    // The element stays in its document only when DESCRIPTION or ENABLED changed; for any other
    // edit it is detached once the trigger has been updated.
    if (!SchedulerUtil.isModify("DESCRIPTION", obj) && !SchedulerUtil.isModify(enabledElement)) {
      log.debug("DETACHING");
      obj.detach();
    }
  }

  /**
   * An empty or missing value sets a null end time, so the trigger has no end. Otherwise the text
   * is parsed by DateHelper, converted with ECDateToLocal and set; a ParseException becomes a
   * BusinessActionExecuteException.
   */
  private void setEndDate( String val, Trigger trigger)
      throws BusinessActionExecuteException {
    log.debug("SETTING END DATE : "+val);
    try {
      Date theDate = null;
      if ( !SchedulerUtil.isNullOrEmpty(val) ) {
        theDate = SchedulerUtil.ECDateToLocal( DateHelper.toDate(val) );
      }
      trigger.setEndTime(theDate);
    }
    catch (ParseException e) {
      log.debug("Couldn't parse date " + e.getMessage(), e);
      throw new BusinessActionExecuteException("Modify Of Trigger EndDate Failed",
          e);
    }
  }

  /**
   * Unlike setEndDate, the value is always parsed, and a ParseException becomes a
   * BusinessActionExecuteException.
   */
  private void setStartDate( String val, Trigger trigger)
      throws BusinessActionExecuteException {
    log.debug("SETTING START DATE : "+val);
    try {
      trigger.setStartTime(SchedulerUtil.ECDateToLocal(DateHelper.toDate(val)));
    }
    catch (ParseException e) {
      log.debug("Couldn't parse date " + e.getMessage(), e);
      throw new BusinessActionExecuteException("Modify Of Trigger StartDate Failed",
          e);
    }
  }

  /**
   * Appends a counter between <!-- and -->, or bumps the existing one, until nameExist reports the
   * name free in the group. Example: if 'Daily' is taken, it tries 'Daily<!--1-->', and if that is
   * taken, it reads 1 and tries 'Daily<!--2-->'. For 'Job--!##RERUN##!x' the first counter goes
   * right after the marker: 'Job--!##RERUN##!<!--1-->x'. Non-numeric text between the markers
   * makes Integer.parseInt throw NumberFormatException.
   */
  private String checkName( Connection conn, String name, String group ) throws SQLException, NamingException {
		String newName = name;
		int count = 0;
		String RERUN_START_NUM_APPENDAGE = "<!--";
		String RERUN_END_NUM_APPENDAGE = "-->";
		
		log.debug("Checking schedule name: " +  newName);
		
		while ( nameExist( conn, newName, group ) ) {
			// if the name has the rerun marker
			int rerunAppendagePos = newName.lastIndexOf("--!##RERUN##!");  
			// Positions are tested with > 0, so a marker at index 0 is treated as absent.
			int startNumPos = newName.lastIndexOf(RERUN_START_NUM_APPENDAGE);
			if(rerunAppendagePos > 0) {
				// if it already carries a number, increment it
				if(startNumPos > 0) {
					int endNumPos = newName.lastIndexOf(RERUN_END_NUM_APPENDAGE);
					if(endNumPos > 0) {
						String countStr = newName.substring(startNumPos + RERUN_START_NUM_APPENDAGE.length(), endNumPos);
						if(countStr != null) {
							count = Integer.parseInt(countStr);
							count++;
							newName = newName.substring(0, startNumPos) + RERUN_START_NUM_APPENDAGE + count + newName.substring(endNumPos, newName.length());
						}
					}
				} else {
					newName = newName.substring(0, rerunAppendagePos+"--!##RERUN##!".length()) + RERUN_START_NUM_APPENDAGE + ++count + RERUN_END_NUM_APPENDAGE + 
							newName.substring(rerunAppendagePos+"--!##RERUN##!".length(), newName.length());
				}
			} else { // else increment the existing number or append a new one to the end
				if(startNumPos > 0) {
					int endNumPos = newName.lastIndexOf(RERUN_END_NUM_APPENDAGE);
					if(endNumPos > 0) {
						String countStr = newName.substring(startNumPos + RERUN_START_NUM_APPENDAGE.length(), endNumPos);
						if(countStr != null) {
							count = Integer.parseInt(countStr);
							count++;
							newName = newName.substring(0, startNumPos) + RERUN_START_NUM_APPENDAGE + count + newName.substring(endNumPos, newName.length());
						}
					}
				} else {
					newName = newName + RERUN_START_NUM_APPENDAGE + ++count + RERUN_END_NUM_APPENDAGE;
				}
			}
			log.debug("schedule name exist. Calculating new name " +  newName);
		}
		return newName;
	}

	/**
	 * Counts qrtz_triggers rows with this trigger name and group. count(*) yields one row, so the
	 * loop leaves that single value, and any count above zero means the name is taken.
	 */
	private boolean nameExist( Connection conn, String name, String group ) throws SQLException, NamingException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		boolean result = false;

		try {
			sql = "SELECT count(*) FROM qrtz_triggers t WHERE t.trigger_name = ? and t.trigger_group = ?";
			stmt = conn.prepareStatement( sql );
			stmt.setString( 1, name );
			stmt.setString( 2, group );
			rs = stmt.executeQuery();
			int count = 0;
			while ( rs.next() ) {
				count = rs.getInt(1);
			}
			if ( count > 0 ) {
				result = true;
			}
		}
		finally{
			ConnectionFactory.cleanUp( null, stmt, rs );
		}
		return result;
	}

}
