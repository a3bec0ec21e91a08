/*
 * Applies an edited cron schedule to the stored Quartz trigger. The element first passes through
 * PrepareCronExpression, and the expression comes from CRON_EXPRESSION or is built from the time
 * fields. The stored cron trigger is then reinitialised and rescheduled. Scheduler, parse and DAO
 * failures become BusinessActionExecuteException, and the element is detached on every path that
 * does not throw.
 */
package com.ec.frmw.co.screens.model.ejb.scheduler;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.quartz.SchedulerUtil;

import java.text.ParseException;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class SaveScheduleCronBusinessAction extends AbstractSaveScheduleBusinessAction {
	protected void modify( Element obj ) throws BusinessActionExecuteException {
		String group = SchedulerUtil.getValue( "FUNCTIONAL_AREA_ID", obj );
		String name = SchedulerUtil.getValue( "NAME", obj );

		log.debug( "JOBNAME:" + name + "." + group );
		PrepareCronExpression p = new PrepareCronExpression();
		try {
			CronTrigger trigger;
			obj = p.calculateCronExpresion( obj );
			log.debug( "Prepared cron expression xml: "+obj.asXML() );
			// A run-once schedule keeps its simple trigger; it has no cron expression to apply.
			Trigger stored = getScheduler().getTrigger( name, group );
			if ( stored instanceof SimpleTrigger ) {
				obj.detach();
				return;
			}
			trigger = (CronTrigger) stored;
			log.debug( "trigger: " + trigger );
			String expr = this.getExpression( obj );
			log.debug( "CRON EXPRESSION:" + expr );
			SchedulerUtil.initCronTrigger( trigger, expr );

			// The pause state is read before rescheduleJob and restored after it, so editing a
			// paused schedule leaves it paused.
			boolean paused = ( getScheduler().getTriggerState( name, group ) == Trigger.STATE_PAUSED );
			getScheduler().rescheduleJob( name, group, trigger );
			if ( paused ) {
				getScheduler().pauseTrigger( name, group );
			}
		}
		catch ( SchedulerException e ) {
			log.debug( "Couldn't get Trigger: " + e.getMessage(), e );
			throw new BusinessActionExecuteException( "Couldn't get Trigger" );
		}
		catch ( ParseException e ) {
			log.debug( "INVALID CRON: " + e.getMessage(), e );
			throw new BusinessActionExecuteException( "Couldn't parse cron syntax" );
		} catch ( DAOException e ) {
			log.error("Got an exception: "+e.getMessage(),e);
			throw new BusinessActionExecuteException("Got an exception: "+e.getMessage(),e);
		}
		obj.detach();
	}

	/**
	 * A changed CRON_EXPRESSION is used as it stands. Otherwise a seven-field expression is built
	 * with seconds fixed at 0 and year '*'. Example: MINUTE 30, HOUR 2, DAYOFMONTH ?, MONTH *,
	 * DAYOFWEEK MON gives '0 30 2 ? * MON *'.
	 */
	private String getExpression( Element obj ) {
		Element cronEl = SchedulerUtil.getElement( "CRON_EXPRESSION", obj );

		// if we have a CRON_EXPRESSION get it and we are done
		if ( !SchedulerUtil.isUnchanged( cronEl ) ) {
			log.debug("CRON EXPRESSION FROM CRON ELEMENT : "+ cronEl.asXML());
			return SchedulerUtil.getValue( cronEl );
		}

		String hour = SchedulerUtil.getValue( "HOUR", obj );
		String min = SchedulerUtil.getValue( "MINUTE", obj );
		String dow = SchedulerUtil.getValue( "DAYOFWEEK", obj );
		String dom = SchedulerUtil.getValue( "DAYOFMONTH", obj );
		String month = SchedulerUtil.getValue( "MONTH", obj );

		// otherwise build the expression from the individual fields
		return "0 " + min + " " + hour + " " + dom + " " + month + " " + dow + " *";
	}
}
