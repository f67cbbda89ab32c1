/*
 * Static helpers shared by the location code. addLocationData writes device state, fix time and
 * speed into a JSON object as strings, and putLocation does the same for sent bodies. Cell and
 * Wi-Fi change events go on to MovementPolicy only while it is active. A drive's end is signalled
 * by broadcast, and location equality compares coordinates and accuracy.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location data for requests (battery, charging, Wi-Fi and the location's time and speed),
 * signs of movement for the movement policy, drive end, and location comparisons.
 */
public final class LocationController {

    private LocationController() {
    }

    /** Adds the device's state and, when there is a location, its time and speed. */
    public static void addLocationData(Context context, Location location, JSONObject json, String ssid)
            throws JSONException {
        // Values are strings here, unlike the numbers in LocationBatcher's user context.
        json.put("battery", Integer.toString(Math.round(BatteryUtils.getBatteryLevel(context))));
        json.put("charge", BatteryUtils.isCharging(context) ? "1" : "0");
        json.put("wifiState", BatteryUtils.isWifiConnected(context) ? "1" : "0");
        if (ssid != null) {
            json.put("ssid", ssid);
        }
        if (location != null) {
            json.put("timestamp", Long.toString(location.getTime() / 1000L));
            // Speed is added only when the fix has one, so fixes without speed do not send 0.
            if (location.hasSpeed()) {
                json.put("speed", Float.toString(location.getSpeed()));
            }
        }
    }

    /** The body of a sent location carries the same data as the request headers. */
    public static void putLocation(Context context, Location location, JSONObject json, String ssid)
            throws JSONException {
        addLocationData(context, location, json, ssid);
    }

    public static void onCellLocationChanged(Context context) {
        onMovement(context);
    }

    public static void onWifiScanCompleted(Context context) {
        onMovement(context);
    }

    private static void onMovement(Context context) {
        // Skips the lookup and cast while the policy is inactive, so movement then does nothing.
        if (PolicyStore.isPolicyActive(context, MovementPolicy.NAME, null)) {
            ((MovementPolicy) PolicyFactory.getPolicy(context, MovementPolicy.NAME)).onMovement(context);
        }
    }

    /** A drive ended: the driver policy stops. */
    public static void handleDriveEnd(Context context) {
        context.sendBroadcast(IntentFactory.create(context, ".location.ACTION_DISABLE_DRIVER_POLICY"));
    }

    /** The same instance, or the same latitude, longitude and accuracy. */
    public static boolean isSameLocation(Location a, Location b) {
        // Exact float comparison: fixes a metre apart differ. Null on either side is never the
        // same.
        return a != null && b != null && (a == b || (a.getLatitude() == b.getLatitude()
                && a.getLongitude() == b.getLongitude() && a.getAccuracy() == b.getAccuracy()));
    }

    public static boolean isSameLocation(MapLocation a, MapLocation b) {
        return DensityUtils.areLocationsEqual(a, b);
    }

    /** Whether a view showing current should move to next: next is there and differs. */
    public static boolean shouldUpdate(Location current, Location next) {
        // With current null and next present this is true, since isSameLocation is false for null.
        return next != null && !isSameLocation(current, next);
    }
}
