/*
 * Converts figures for display in the signed-in user's unit, which is read from SessionManager on
 * every call, so a settings change shows up at once. Speeds come in as miles per hour and
 * distances as meters. The metric branch converts them, while the imperial branch leaves speeds as
 * they are and turns meters into miles. offsetLatLng does not use units: it moves a point over a
 * sphere.
 */
package com.miritec.utils360.units;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.core.SessionManager;
import com.miritec.utils360.R;
import com.miritec.android.core.models.gson.User;
import com.miritec.utils360.models.UnitOfMeasure;

import java.util.Locale;

/**
 * Distance and speed conversions for display and metrics, and moving a point by a distance.
 */
public final class SpeedFormatter {
    /**
     * mph times this, divided by 1000, gives km/h.
     */
    private static final double METERS_PER_MILE = 1609.344;
    private static final double EARTH_RADIUS = 6371009;

    private SpeedFormatter() {
    }

    public static double toMiles(double meters) {
        return meters / METERS_PER_MILE;
    }

    /** The signed-in user's unit of distance; imperial until the user's settings say otherwise. */
    public static UnitOfMeasure getUnitOfMeasure(Context context) {
        User user = SessionManager.getInstance(context).getUser();
        // A missing user or unit gives IMPERIAL here, and isMetric treats the same cases as not
        // metric, so the two agree.
        return user != null && user.getUnitOfMeasure() != null ? user.getUnitOfMeasure() : UnitOfMeasure.IMPERIAL;
    }

    /** A speed given in miles per hour, in the signed-in user's units: "75 mph" or "121 km/h". */
    public static String formatSpeed(Context context, double mph) {
        // Example for a metric user: 75 mph becomes 75 × 1609.344 / 1000 = 120.7008, which is
        // rounded to 121 and shown with km/h; an imperial user sees 75 mph.
        return String.format(Locale.getDefault(), "%d %s", Math.round(toUserSpeed(context, mph)), getSpeedUnit(context));
    }

    private static boolean isMetric(Context context) {
        User user = SessionManager.getInstance(context).getUser();
        return user != null && user.getUnitOfMeasure() == UnitOfMeasure.METRIC;
    }

    /** "km/h" or "mph", as the signed-in user measures. */
    public static String getSpeedUnit(Context context) {
        return context.getString(isMetric(context) ? R.string.unit_kmh : R.string.unit_mph);
    }

    /** A speed in miles per hour, in the user's units. */
    public static double toUserSpeed(Context context, double mph) {
        return isMetric(context) ? mph * METERS_PER_MILE / 1000 : mph;
    }

    /** A distance in meters, in the user's kilometers or miles. */
    public static double toUserDistance(Context context, double meters) {
        return isMetric(context) ? meters / 1000 : toMiles(meters);
    }

    /**
     * A trip's distance in meters as a title: "4.2 mi drive", "4.2 mi trip" (a trip of location
     * history, not a recorded drive), or "4.2 mi as passenger" for a drive someone else drove.
     */
    public static String formatDistance(Context context, float meters, boolean isDrive, boolean isPassenger) {
        String distance = context.getString(isMetric(context) ? R.string.unit_distance_km : R.string.unit_distance_mi,
                toUserDistance(context, meters));
        // A false isDrive picks the trip title whatever isPassenger says; isPassenger matters only
        // for drives.
        int title = !isDrive ? R.string.distance_trip : isPassenger ? R.string.distance_as_passenger : R.string.distance_drive;
        return context.getString(title, distance);
    }

    /** The point the distance (meters) away from the given one in the heading (degrees from north). */
    public static LatLng offsetLatLng(LatLng from, double distance, double heading) {
        // The distance becomes an angle at the earth's center, and the spherical destination
        // formula gives the end point. Example: 111195 m at heading 0 from latitude 0 is about one
        // degree of arc, so the point lands near latitude 1 with its longitude unchanged.
        double angle = distance / EARTH_RADIUS;
        double bearing = Math.toRadians(heading);
        double lat = Math.toRadians(from.latitude);
        double lng = Math.toRadians(from.longitude);
        double toLat = Math.asin(Math.sin(lat) * Math.cos(angle) + Math.cos(lat) * Math.sin(angle) * Math.cos(bearing));
        double toLng = lng + Math.atan2(Math.sin(bearing) * Math.sin(angle) * Math.cos(lat),
                Math.cos(angle) - Math.sin(lat) * Math.sin(toLat));
        return new LatLng(Math.toDegrees(toLat), Math.toDegrees(toLng));
    }

    /** Called at sign-out; the conversions keep no per-user state to forget. */
    public static void reset() {
    }
}
