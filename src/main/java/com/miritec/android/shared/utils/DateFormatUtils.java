/*
 * Turns the device's date settings into a day/month/year pattern and formats times for display
 * with the device's locale and time zone; every method is static and keeps no state.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The user's date format, as the settings the API keeps it, and times as the app shows them.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /** The order of day, month and year in the device's date format, e.g. "MM/dd/yyyy". */
    public static String getDateFormatPattern(Context context) {
        // getDateFormatOrder gives one char per field in display order; a device showing day first
        // yields d, M, y, which becomes "dd/MM/yyyy".
        char[] order = DateFormat.getDateFormatOrder(context);
        StringBuilder pattern = new StringBuilder();
        for (char part : order) {
            if (pattern.length() > 0) {
                pattern.append('/');
            }
            // Any char other than 'd' or 'M' is taken as the year, and the separator is always
            // '/', whatever the device itself shows.
            pattern.append(part == 'd' ? "dd" : part == 'M' ? "MM" : "yyyy");
        }
        return pattern.toString();
    }

    /** How long ago a time given in seconds was, e.g. "5 minutes ago". */
    public static String formatTimeAgo(Context context, long seconds) {
        // Seconds are scaled to milliseconds first; a time after now reads as a future span, such
        // as "in 5 minutes".
        return DateUtils.getRelativeTimeSpanString(seconds * 1000L, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** A date and time given in milliseconds, in the device's short format. */
    public static String formatDateTime(long millis) {
        // Both formatters use the default locale and time zone at call time, so the output follows
        // the device settings.
        return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new Date(millis));
    }

    /** A time of day given in milliseconds, in the device's short format. */
    public static String formatTime(long millis) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new Date(millis));
    }
}
