/*
 * Applies saved schedule objects to the Quartz scheduler and to the schedule tables. create builds
 * a job whose class follows the stateful flag, plus either a one-shot simple trigger or a cron
 * trigger built from the schedule type; it sets their dates and stores both, replacing any job
 * with the same name and group. modify falls back to create when no trigger exists, and otherwise
 * patches or rebuilds the trigger and reschedules it. remove unschedules the job and deletes the
 * schedule rows with their dependent action rows. afterDao then fills in default run-as user, log
 * level and misfire values on newly created rows.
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

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class SaveJobScheduleBusinessAction
	extends AbstractSaveScheduleBusinessAction {
	
	/**
	 * Sets the log level to the LOG4J_LEVEL code marked default, sets run_as_user to the bound
	 * user and ignore_misfire to N, but only on rows where all three columns are still null, so
	 * values that are already set are never overwritten.
	 */
	private static final String Q_SCHEDULE_USER_DEFAULTS = 
		"UPDATE schedule " +
		"SET log_level = (SELECT CODE FROM prosty_codes WHERE code_type = 'LOG4J_LEVEL' AND is_default = 'Y'), " +
		     "run_as_user = ?, " +
		     "ignore_misfire = 'N' " +
		"WHERE NAME = ? " +
		  "AND schedule_group = ? " +
		  "AND log_level IS NULL " +
		  "AND ignore_misfire IS NULL " +
		  "AND run_as_user IS NULL" ;
		
	private static final String Q_SCHEDULE_TYPE =         
		"UPDATE schedule SET schedule_type = ? WHERE NAME = ? AND schedule_group = ?";
        
	/**
	 * A count of 0 means the row for this name and group does not already hold the given type.
	 */
	private static final String Q_SCHEDULE_TYPE_EXIST =   
		"SELECT count(*) FROM schedule WHERE NAME = ? AND schedule_group = ? AND schedule_type= ?";

		
	@Override
	protected void remove( Element obj ) throws BusinessActionExecuteException {
		String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj );
		String name  = SchedulerUtil.getValue("NAME", obj );
		
		try {
			// The trigger is removed from the scheduler first; if it fails, the exception is
			// thrown before any row is deleted.
			getScheduler().unscheduleJob(name,group);
		} catch (SchedulerException e) {
			log.debug("Could not remove trigger: " + e.getMessage());
			throw new BusinessActionExecuteException("Could not remove trigger: " + e.getMessage(), e);
		}
			
		// Child rows go before their parents: history, macros and values of the schedule's action
		// instances, then the instances, then schedule history, then the schedule. Each subquery
		// joins through schedule, so deleting the schedule earlier would leave these deletes
		// matching nothing.
		runQuery( "DELETE action_instance_history WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)" , name,group);
		runQuery( "DELETE action_instance_macro WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)"	, name,group);
		runQuery( "DELETE action_instance_value WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)"	, name,group);
		runQuery( "DELETE action_instance WHERE action_instance_no in (select action_instance_no from action_instance ai, schedule s WHERE ai.schedule_no = s.schedule_no and s.name = ? and s.schedule_group = ?)" , name,group);
		runQuery( "DELETE schedule_history WHERE schedule_no in (select schedule_no from schedule where name = ? and schedule_group = ?)"  , name,group);
		runQuery( "DELETE schedule WHERE schedule_no in (select schedule_no from schedule where name = ? and schedule_group = ?)"  , name,group);

		// Takes the element out of its document, so later processing of the document no longer
		// sees it.
		obj.detach();
	}
	
	@Override
	protected void afterDao() throws BusinessActionExecuteException {
		// Only objects with status create get the defaults; if none exist, nothing runs.
		Iterator it = getData().selectNodes("/data/object[@status='create']").iterator();
		while (it.hasNext()) {
			Element obj = (Element) it.next();
			setDefaults(obj);
		}
	}
	
	private void setDefaults( Element obj ) throws BusinessActionExecuteException {
		String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj );
		String name  = SchedulerUtil.getValue("NAME", obj );
		PreparedStatement ps = null;
		
		try {
			// The update matches by name and group, so it changes a row only once that schedule
			// row exists; zero matches raise no error.
			ps = getConnection().prepareStatement(
			Q_SCHEDULE_USER_DEFAULTS);
			ps.setString(1, ECSessionContext.getUserId( userEvent.getUserPrincipal()));
			ps.setString(2, name);
			ps.setString(3, group); 
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			log.debug("Could not set defaults on Schedule: "+name+"."+group+" :: Because " + e.getMessage() );
			throw new BusinessActionExecuteException(
					"Could not set defaults on Schedule: "+name+"."+group+":: Because " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(ps, null);
		}
	}
	
	private void doUpdateScheduleType(Element obj, String sched)
		throws BusinessActionExecuteException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj );
		String name  = SchedulerUtil.getValue("NAME", obj );
		
		log.debug("doUpdateScheduleType->schedule type: " + sched);
		log.debug("doUpdateScheduleType->group: " + group);
		log.debug("doUpdateScheduleType->name: " + name);              
		
		try {
			ps = getConnection().prepareStatement(Q_SCHEDULE_TYPE_EXIST);
			ps.setString(1, name);
			ps.setString(2, group); 
			ps.setString(3, sched); 
			rs = ps.executeQuery();
			// count(*) always yields one row, so the value is read without checking the result of
			// next.
			rs.next();
			// Example: stored type DAILY and sched WEEKLY give a count of 0, so the type is
			// written; a matching type skips the write.
			if ( rs.getInt(1)==0 ) {
				log.debug("Updating schedule type: " + sched);
				// The count statement and its result set are closed before ps is pointed at the
				// update statement.
				ConnectionFactory.cleanUp(ps, rs);
				ps = getConnection().prepareStatement(Q_SCHEDULE_TYPE);
				ps.setString(1, sched);
				ps.setString(2, name);
				ps.setString(3, group); 
				ps.executeUpdate();
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			log.debug("Could not set schedule type on Schedule: "+name+"."+group+" :: Because " + e.getMessage() );
			throw new BusinessActionExecuteException(
					"Could not set schedule type on Schedule: "+name+"."+group+":: Because " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(ps, rs);
		}
	}
	
	/**
	 * Binds name then group as parameters 1 and 2, so every query passed in must have exactly
	 * those two placeholders in that order.
	 */
	private void runQuery(String query, String name, String group) throws BusinessActionExecuteException {
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(query);
			ps.setString(1, name);
			ps.setString(2, group); 
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			log.debug("Could not remove Schedule: "+name+"."+group+" :: Because " + e.getMessage() );
			throw new BusinessActionExecuteException(
					"Could not remove Schedule: "+name+"."+group+":: Because " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(ps, null);
		}
	}

	@Override
	protected void create( Element obj )throws BusinessActionExecuteException {
		log.debug("CREATING THE SCHEDULE" );
		log.debug(obj.asXML() );
		String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
		String name = SchedulerUtil.getValue("NAME", obj);
		boolean stateful = SchedulerUtil.isTrue( SchedulerUtil.getValue("STATEFUL_IND", obj,""));
		String sdate = SchedulerUtil.getValue("START_DATE", obj);
		String edate =  SchedulerUtil.getValue("END_DATE", obj,"");
		String sched =  SchedulerUtil.getValue("SCHEDULE_TYPE", obj,"");
		// 1. Create a JobDetail
		JobDetail jobDetail;
		Trigger trigger;
		try {
			// The stateful flag only chooses the job class; name and group come straight from the
			// object.
			if ( stateful ) {
				jobDetail = new JobDetail(name, group, StatefulBusinessControllerInvokerJob.class);
			} else {
				jobDetail = new JobDetail(name, group, BusinessControllerInvokerJob.class);
			}
			// ONCE gives a simple trigger, which fires a single time; the durable job stays stored
			// after that trigger is finished.
			if ( "ONCE".equalsIgnoreCase( sched ) ) {
				trigger = new SimpleTrigger(name, group);
				jobDetail.setDurability(true);
			} else {
				// Any other schedule type is turned into a cron expression, and an expression that
				// does not parse ends the create with BusinessActionExecuteException.
				String expr = CronExpression.Create(sched);
				trigger = new CronTrigger(name, group,name,group, expr );
				SchedulerUtil.initCronTrigger((CronTrigger)trigger, expr);
			}
		} catch (ParseException e) {
			log.debug("Could not create Trigger with defaults" + e.getMessage(), e );
			throw new BusinessActionExecuteException("Creation of Trigger Failed",e);
		}
		
		// Dates are applied after the trigger is built, and a date that does not parse aborts
		// before anything is stored in the scheduler.
		setEndDate( edate, trigger );
		setStartDate( sdate, trigger );
		
		try {
			// Quartz refuses to store a job whose name and group already exist, so the old job and
			// its triggers are deleted first.
			if ( null!=getScheduler().getJobDetail(name,group)) {
				// replace an existing job with the same name and group
				getScheduler().deleteJob(name,group);
			}
			getScheduler().scheduleJob(jobDetail, trigger );
		} catch (SchedulerException e) {
			log.debug("Schedulejob Failed:" + e.getMessage(), e );
			throw new BusinessActionExecuteException("ScheduleJob Failed",e);
		}
		
	}


	@Override
	protected void modify( Element obj )throws BusinessActionExecuteException {
		Trigger trigger;
		
		log.debug("MODIFY");
		String group = SchedulerUtil.getValue("FUNCTIONAL_AREA_ID", obj);
		String name = SchedulerUtil.getValue("NAME", obj);
		Element enabledElement = SchedulerUtil.getElement("ENABLED", obj);
		String sdate = SchedulerUtil.getValue("START_DATE", obj);
		String edate =  SchedulerUtil.getValue("END_DATE", obj, "");
		String sched =  SchedulerUtil.getValue("SCHEDULE_TYPE", obj, "");
		boolean stateful = SchedulerUtil.isTrue( SchedulerUtil.getValue("STATEFUL_IND", obj,""));
		
		log.debug("GROUP: " + group);
		log.debug("NAME: " + name);
		log.debug("EDATE : " + edate);
		log.debug("SDATE : " + sdate);
		log.debug("sched : " + sched);
				
		try {
			 // The trigger is looked up by the same name and group that create uses for both job
			 // and trigger.
			 trigger = getScheduler().getTrigger(name,group);
			 getScheduler().getJobDetail(name, group );
		} catch (SchedulerException e) {
			log.debug("Trigger Get:" + e.getMessage(), e );
			throw new BusinessActionExecuteException("Could not getTrigger:",e);
		} 
		// With no stored trigger, the object is treated as new; create does all the work, and the
		// rescheduling and detach steps below are skipped.
		if ( null==trigger ) {
			create(obj);
			return;
		} else {
			// The stored type is written to the table before the trigger is changed in the
			// scheduler.
			doUpdateScheduleType(obj, sched);
			
			// A changed schedule type needs a new trigger object, and the new trigger carries
			// neither date, so both dates are applied again.
			if ( SchedulerUtil.isModify( "SCHEDULE_TYPE", obj )) {
				if ( "ONCE".equalsIgnoreCase( sched ) ) {
					trigger = new SimpleTrigger(name, group);
					// Unlike the cron constructor, the simple trigger constructor does not take
					// the job name and group, so they are set here to point the trigger at the
					// existing job.
					trigger.setJobName(name);
					trigger.setJobGroup(group);
				} else {
					try {
						trigger = new CronTrigger(name, group,name,group, CronExpression.Create(sched));
						SchedulerUtil.initCronTrigger((CronTrigger)trigger, CronExpression.Create(sched));
					} catch (ParseException e) {
						log.debug("Bad Cron Expression:" + e.getMessage(), e );
						throw new BusinessActionExecuteException("Bad Cron Expression",e );
					}
				}
				setStartDate( sdate, trigger );
				setEndDate( edate, trigger );
			} else {
				// When the type is unchanged, the existing trigger is kept and only the dates that
				// changed are written onto it.
				if ( SchedulerUtil.isModify( "START_DATE",obj)) {
					setStartDate( sdate, trigger );
				}
				if ( SchedulerUtil.isModify( "END_DATE",obj)) {
					setEndDate( edate, trigger );
				}
			}
		}
		
		SchedulerUtil.setLastUpdated( trigger );
		
		try {
			// a changed stateful indicator needs a job with the other job class
			if (SchedulerUtil.isModify("STATEFUL_IND", obj)) {
				JobDetail jobDetail;
				if (stateful) {
					jobDetail = new JobDetail(name, group,
							StatefulBusinessControllerInvokerJob.class);
				} else {
					jobDetail = new JobDetail(name, group,
							BusinessControllerInvokerJob.class);
				}
				// Removes the stored job and its trigger, a durable one-shot job too, so the new job
				// and trigger can be stored under the same name and group.
				getScheduler().deleteJob(name, group);
				// Here the new trigger is stored together with the new job; the path below only
				// swaps the trigger stored for the existing job.
				getScheduler().scheduleJob(jobDetail, trigger);
			} else {
				// Replaces the stored trigger of this name and group with the patched or rebuilt
				// one.
				getScheduler().rescheduleJob(name, group, trigger);
			}
			
		} catch (SchedulerException e) {
			log.debug("ReSchedulejob Failed:" + e.getMessage(), e );
			throw new BusinessActionExecuteException("ReScheduleJob Failed",e);
		}
		
		// keep the object for saving only if the description or enabled flag changed
		log.debug("P_DESCRIPTION: " + "DESCRIPTION");
		log.debug("Obj: " + obj.asXML());
		log.debug("enabledElement:" + enabledElement.asXML() );		
		// enabledElement was fetched before rescheduling, so this check reads the ENABLED property
		// as sent in the object.
		if ( !SchedulerUtil.isModify("DESCRIPTION", obj ) && !SchedulerUtil.isModify(enabledElement) ) {
			log.debug("DETACHING");
		  obj.detach();
		}
	}
	
	/**
	 * Sets the trigger end time; an empty value clears it.
	 */
	private void setEndDate( String val, Trigger trigger )throws BusinessActionExecuteException {
		log.debug("SETTING END DATE : " + val);
		try {
			Date theDate = null;
			if (!SchedulerUtil.isNullOrEmpty(val)) {
				// The value is parsed by DateHelper and then converted with ECDateToLocal; a null
				// date sent to setEndTime removes any end time.
				theDate = SchedulerUtil.ECDateToLocal(DateHelper.toDate(val));
			}
			trigger.setEndTime(theDate);
		} catch (ParseException e) {
			log.debug("Couldn't parse date "+e.getMessage(), e );
			throw new BusinessActionExecuteException("Modify Of Trigger EndDate Failed",e );
		}
	}

	private void setStartDate( String val, Trigger trigger )throws BusinessActionExecuteException {
		log.debug("SETTING START DATE : " + val);
		try {
			// Unlike setEndDate there is no empty check, so the value always goes to the parser,
			// and a ParseException becomes BusinessActionExecuteException.
			trigger.setStartTime( SchedulerUtil.ECDateToLocal(DateHelper.toDate(val) ));
		} catch (ParseException e) {
			log.debug("Couldn't parse date "+e.getMessage(), e );
			throw new BusinessActionExecuteException("Modify Of Trigger StartDate Failed",e );
		}
	}

	
}
