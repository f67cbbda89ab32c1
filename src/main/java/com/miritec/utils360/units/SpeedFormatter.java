package com.miritec.utils360.units;

import android.content.Context;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.utils360.models.UnitOfMeasure;

import java.util.Locale;

/**
 * Distance and speed conversions for display and metrics.
 */
public final class SpeedFormatter {
    private static final double METERS_PER_MILE = 1609.344;

    private SpeedFormatter() {
    }

    public static double toMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    /** A speed given in miles per hour, in the signed-in user's units: "75 mph" or "121 km/h". */
    public static String formatSpeed(Context context, double mph) {
        User user = SessionManager.getInstance(context).getUser();
        if (user != null && user.getUnitOfMeasure() == UnitOfMeasure.METRIC) {
            return String.format(Locale.getDefault(), "%d km/h", Math.round(mph * METERS_PER_MILE / 1000));
        }
        return String.format(Locale.getDefault(), "%d mph", Math.round(mph));
    }

    /** Called at sign-out; the conversions keep no per-user state to forget. */
    public static void reset() {
    }
}
