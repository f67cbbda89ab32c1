/*
 * For each saved fix it works out the set of places that contain it and compares it with the set
 * stored after the previous fix. Any difference is sent as a location tagged with the ids that
 * changed. The stored set is a comma-joined id string; null means there was no earlier fix, so the
 * first saved fix records state without sending.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.LocationPutResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Always on while logged in: checks each saved location against the places the server sent
 * with the last location. When the device enters or leaves one, the location is sent at once,
 * with the ids of those places in "fence_violation".
 */
class GeofencePolicy extends Policy {
    private static final String KEY_INSIDE = "GEOFENCE-INSIDE";

    @Override
    public boolean onLocation(Context context, Location location, boolean saved) {
        if (saved) {
            Set<String> inside = new HashSet<>();
            float[] distance = new float[1];
            for (LocationPutResponse.Place place : PolicyStore.getPlaces(context)) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        Double.parseDouble(place.latitude), Double.parseDouble(place.longitude), distance);
                // Inside when the distance in metres is within the place's radius; coordinates and
                // radius are kept as strings and parsed on each fix.
                if (distance[0] <= Float.parseFloat(place.radius)) {
                    inside.add(place.id);
                }
            }
            String before = PolicyStore.getString(context, KEY_INSIDE, null, null);
            // Stored before comparing, so the next fix is compared with this one whatever the send
            // does.
            PolicyStore.putString(context, KEY_INSIDE, TextUtils.join(",", inside), null);
            if (before != null) {
                // The places entered or left: in one of the two sets only.
                Set<String> changed = new HashSet<>(Arrays.asList(TextUtils.split(before, ",")));
                for (String id : inside) {
                    // Example: before a,b and inside b,c: b is removed and c added, leaving a,c,
                    // the places left and entered.
                    if (!changed.remove(id)) {
                        changed.add(id);
                    }
                }
                if (!changed.isEmpty()) {
                    Bundle extras = new Bundle();
                    extras.putString("fence_violation", TextUtils.join(",", changed));
                    LocationDispatch.sendLocation(context, "geof", extras);
                }
            }
        }
        return true;
    }
}
