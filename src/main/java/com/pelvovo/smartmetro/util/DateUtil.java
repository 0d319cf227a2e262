/*
 * Gives the clock, today's date and the weekday in Chinese form, and otherwise forwards to
 * TimeUtil, so most of its names are aliases.
 */
package com.pelvovo.smartmetro.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock and date texts; server times go through TimeUtil.
 */
public class DateUtil {
    public static long currentTimeMillis() {
        return TimeUtil.currentTime();
    }

    public static long getCurrentTime() {
        return TimeUtil.currentTime();
    }

    public static String getCurrentTimeToday() {
        return TimeUtil.getCurrentTime();
    }

    /** e.g. "5月20日". */
    public static String currentDate() {
        return new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date());
    }

    /** e.g. "星期一". */
    public static String currentWeekday() {
        return new SimpleDateFormat("EEEE", Locale.CHINA).format(new Date());
    }

    /** Milliseconds (as text) to the clock "HH:mm". */
    public static String formatTimeText(String millis) {
        // The text is parsed with Long.parseLong, so a non-number throws NumberFormatException;
        // the clock is shown in the device's time zone.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(Long.parseLong(millis)));
    }

    public static String formatDate(String time) {
        // Gives the date part of a server time, or returns the input unchanged when it does not
        // parse.
        return TimeUtil.formatDate(time);
    }

    public static String formatDateString(String time) {
        return TimeUtil.formatDate(time);
    }

    public static String formatDateTime(String time) {
        return TimeUtil.formatDate(time);
    }

    public static String formatTime(Date date) {
        // Gives the full server form "yyyy-MM-dd HH:mm:ss", date included.
        return TimeUtil.formatDate(date);
    }

    public static long parseTime(String time) {
        // Gives 0 when the text does not parse.
        return TimeUtil.parseTime(time);
    }
}
