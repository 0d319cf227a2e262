package com.pelvovo.smartmetro.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the server writes them ("yyyy-MM-dd HH:mm:ss") and as the screens show them.
 */
public class TimeUtil {
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long now() {
        return currentTime();
    }

    /** The time of day now, for notices. */
    public static String getCurrentTime() {
        return format(new Date(), "HH:mm");
    }

    public static String formatDate(Date date) {
        return format(date, SERVER_FORMAT);
    }

    /** The date part of a server time; other text is returned as it is. */
    public static String formatDate(String time) {
        Date date = parseDate(time);
        return date == null ? time : format(date, "yyyy-MM-dd");
    }

    /** Month, day and time of a server time; other text is returned as it is. */
    public static String formatTime(String time) {
        Date date = parseDate(time);
        return date == null ? time : format(date, "MM-dd HH:mm");
    }

    /** Null when the text is no server time. */
    public static Date parseDate(String time) {
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.CHINA).parse(time);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** Milliseconds of a server time; 0 when it does not parse. */
    public static long parseTime(String time) {
        Date date = parseDate(time);
        return date == null ? 0 : date.getTime();
    }

    /** Epoch seconds (as text) to milliseconds; -1 when empty or no number. */
    public static long parseTimeMillis(String seconds) {
        try {
            return Long.parseLong(seconds) * 1000;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Seconds of a server time. */
    public static long parseTimestamp(String time) {
        return parseTime(time) / 1000;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
