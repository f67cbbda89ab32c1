package com.miritec.android.shared.utils;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * The user's date format, as the settings the API keeps it.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /** The order of day, month and year in the device's date format, e.g. "MM/dd/yyyy". */
    public static String getDateFormatPattern(Context context) {
        char[] order = DateFormat.getDateFormatOrder(context);
        StringBuilder pattern = new StringBuilder();
        for (char part : order) {
            if (pattern.length() > 0) {
                pattern.append('/');
            }
            pattern.append(part == 'd' ? "dd" : part == 'M' ? "MM" : "yyyy");
        }
        return pattern.toString();
    }
}
