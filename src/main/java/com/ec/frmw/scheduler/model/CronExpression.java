package com.ec.frmw.scheduler.model;

/**
 * The cron expression a new schedule's trigger starts with, until its frequency is saved.
 */
public class CronExpression {

    /** A valid Quartz cron expression for the schedule type; noon every day for any other type. */
    public static String Create(String scheduleType) {
        if ("SUB_DAILY".equalsIgnoreCase(scheduleType)) {
            return "0 0 * ? * *";
        } else if ("WEEKLY".equalsIgnoreCase(scheduleType)) {
            return "0 0 12 ? * MON";
        } else if ("MONTHLY".equalsIgnoreCase(scheduleType)) {
            return "0 0 12 1 * ?";
        } else if ("YEARLY".equalsIgnoreCase(scheduleType)) {
            return "0 0 12 1 1 ?";
        }
        return "0 0 12 * * ?";
    }
}
