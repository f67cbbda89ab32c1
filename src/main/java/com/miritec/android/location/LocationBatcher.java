/*
 * Static helpers build a string map of a sample: its location fields, mode, optional SSID and
 * fence ids, a shutdown flag and a JSON user-context string; toJson serialises that same map.
 * getUserContext reads battery, charging and Wi-Fi from BatteryUtils and the foreground and drive
 * flags from settings, each flag as 0 or 1.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;

import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.BatteryUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Describes a location sample for the server: the entry stored for a location batch, the same
 * entry in JSON for a single sent location, and the user's context (battery, Wi-Fi, app in the
 * foreground, drive) for the X-UserContext header.
 */
public final class LocationBatcher {

    private LocationBatcher() {
    }

    /** A location to send, with its mode and extras. */
    public static class BatchRequest {
        final Location location;
        final String lmode;
        final String ssid;
        final String fenceViolation;
        final boolean shutdown;

        public BatchRequest(Location location, String lmode, String ssid, String fenceViolation, boolean shutdown) {
            this.location = location;
            this.lmode = lmode;
            this.ssid = ssid;
            this.fenceViolation = fenceViolation;
            this.shutdown = shutdown;
        }
    }

    public static HashMap<String, String> buildMetadata(Context context, BatchRequest request) throws JSONException {
        HashMap<String, String> metadata = new HashMap<>();
        Location location = request.location;
        // Without a location, only the mode, extras and user context are sent.
        if (location != null) {
            metadata.put("latitude", Double.toString(location.getLatitude()));
            metadata.put("longitude", Double.toString(location.getLongitude()));
            metadata.put("altitude", Double.toString(location.getAltitude()));
            metadata.put("accuracy", Float.toString(location.getAccuracy()));
            metadata.put("speed", Float.toString(location.getSpeed()));
            metadata.put("heading", Float.toString(location.getBearing()));
            // Fix time in whole seconds; e.g. 1234567 ms becomes 1234.
            metadata.put("timestamp", Long.toString(location.getTime() / 1000L));
        }
        metadata.put("lmode", request.lmode);
        if (request.ssid != null) {
            metadata.put("ssid", request.ssid);
        }
        // An empty fence string is left out, as is a null one.
        if (request.fenceViolation != null && !request.fenceViolation.isEmpty()) {
            metadata.put("fence_violation", request.fenceViolation);
        }
        // Sent as the string 1 or 0.
        metadata.put("shutdown", request.shutdown ? "1" : "0");
        // user_context is a JSON string stored as a string value, so toJson shows it escaped
        // rather than as a nested object.
        metadata.put("user_context", getUserContext(context));
        return metadata;
    }

    public static String toJson(BatchRequest request, Context context) throws JSONException {
        return new JSONObject(buildMetadata(context, request)).toString();
    }

    public static String getUserContext(Context context) throws JSONException {
        return new JSONObject()
                .put("battery", Math.round(BatteryUtils.getBatteryLevel(context)))
                .put("charge", BatteryUtils.isCharging(context) ? 1 : 0)
                .put("wifi", BatteryUtils.isWifiConnected(context) ? 1 : 0)
                .put("foreground", SettingsPrefs.getBoolean(context, "isForeground", false) ? 1 : 0)
                .put("drive", SettingsPrefs.getBoolean(context, "PrefDriveActive", false) ? 1 : 0)
                .toString();
    }
}
