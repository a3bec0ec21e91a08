package com.ec.frmw.scheduler.job;

import org.quartz.StatefulJob;

/**
 * Runs a schedule as {@link BusinessControllerInvokerJob} does, one run at a time.
 */
public class StatefulBusinessControllerInvokerJob extends BusinessControllerInvokerJob implements StatefulJob {
}
