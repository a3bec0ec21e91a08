package com.ec.eccore.util.quartz;

/**
 * Marker of the scheduler screens' classes.
 */
public interface SchedulerConstants {
}
