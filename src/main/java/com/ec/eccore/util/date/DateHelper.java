/*
 * Converts between ISO date text and dates through one private, strict parser shared by all the
 * parsing methods. Each call builds its own SimpleDateFormat, and none of the methods keeps state.
 */
package com.ec.eccore.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * ISO date text {@code yyyy-MM-dd'T'HH:mm:ss}, as the database's
 * {@code 'YYYY-MM-DD"T"HH24:MI:SS'}.
 */
public class DateHelper {

    /**
     * No time zone in the pattern, so text is read and written in the JVM's default zone.
     */
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    public static java.sql.Date toDate(String iso) throws ParseException {
        // Keeps the time of day from the text in the milliseconds.
        return new java.sql.Date(parse(iso).getTime());
    }

    public static Calendar toCalendar(String iso) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(iso));
        return calendar;
    }

    public static String toIsoDate(Calendar calendar) {
        return new SimpleDateFormat(ISO).format(calendar.getTime());
    }

    /** The current time as ISO text. */
    public static String getNow() {
        return new SimpleDateFormat(ISO).format(new java.util.Date());
    }

    /** The current system date and time. */
    public static java.util.Date getCurrentSysdate() {
        return new java.util.Date();
    }

    /** The current system time as ISO text. */
    public static String SystemNow() {
        return getNow();
    }

    public static boolean validateIso(String text) {
        try {
            parse(text);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static java.util.Date parse(String iso) throws ParseException {
        if (iso == null) {
            // A null text fails like a bad one, so validateIso returns false for it.
            throw new ParseException("No date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(ISO);
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        return format.parse(iso);
    }
}
