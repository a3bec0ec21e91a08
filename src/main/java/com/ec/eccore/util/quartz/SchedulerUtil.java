package com.ec.eccore.util.quartz;

import com.ec.eccore.util.date.DateHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.Trigger;

/**
 * Reads the properties of a schedule object of an event document
 * ({@code <object><property name datavalue status/></object>}) and prepares Quartz triggers.
 */
public final class SchedulerUtil {

    private static final String LAST_UPDATED = "LAST_UPDATED";

    private SchedulerUtil() {
    }

    public static Element getElement(String prop, Element obj) {
        return (Element) obj.selectSingleNode("property[@name='" + prop + "']");
    }

    public static String getValue(Element prop) {
        return prop == null ? null : prop.attributeValue("datavalue");
    }

    public static String getValue(String prop, Element obj) {
        return getValue(getElement(prop, obj));
    }

    public static String getValue(String prop, Element obj, String dflt) {
        String value = getValue(prop, obj);
        return value == null ? dflt : value;
    }

    /** A Y flag. */
    public static boolean isTrue(String value) {
        return "Y".equalsIgnoreCase(value);
    }

    public static boolean isModify(Element prop) {
        return prop != null && "modify".equals(prop.attributeValue("status"));
    }

    public static boolean isModify(String prop, Element obj) {
        return isModify(getElement(prop, obj));
    }

    public static boolean isUnchanged(Element prop) {
        return prop != null && "unchanged".equals(prop.attributeValue("status"));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** The JVM time of a date of the database; both keep local time here. */
    public static java.sql.Date ECDateToLocal(java.util.Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** The application server node a schedule is pinned to when it is enabled: this host's name. */
    public static String getECSchedulePinTo() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** Marks the trigger with the time it was last changed. */
    public static void setLastUpdated(Trigger trigger) {
        trigger.getJobDataMap().put(LAST_UPDATED, DateHelper.getNow());
    }

    public static void initCronTrigger(CronTrigger trigger, String expression) throws ParseException {
        trigger.setCronExpression(expression);
    }
}
