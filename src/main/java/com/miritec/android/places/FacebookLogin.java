/*
 * Static helpers for place suggestions and the places list. fetchGooglePlaces asks Play services,
 * off the main thread, for the places the device is likely at. mergePlaces joins those with the
 * platform's nearby places, giving places to store and duplicates. buildResult reads stored rows
 * from a cursor into alerts and other places for the list.
 */
package com.miritec.android.places;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Nearby place suggestions: fetches the places around the device from the Play services Places API
 * and merges them with the nearby places of the platform. Also reads a circle's stored places for
 * its places list.
 */
class FacebookLogin {
    private static final String TAG = "FacebookLogin";

    /** The merged places to store, and the places whose stored rows are to be removed first. */
    static class Callbacks {
        final List<PlaceInfo> places;
        /**
         * Google places that the platform also returned; the platform's own copy of each is in
         * places.
         */
        final List<PlaceInfo> duplicates;

        Callbacks(List<PlaceInfo> places, List<PlaceInfo> duplicates) {
            this.places = places;
            this.duplicates = duplicates;
        }
    }

    /** A circle's stored places: those with alerts (geofences) and the others. */
    static class FacebookLoginResult {
        final List<PlaceInfo> alerts = new ArrayList<>();
        final List<PlaceInfo> places = new ArrayList<>();
    }

    /** Reads every row of the cursor and closes it; null for a null cursor. Unreadable rows are left out. */
    static FacebookLoginResult buildResult(Cursor cursor) {
        if (cursor == null)
            return null;
        FacebookLoginResult result = new FacebookLoginResult();
        try {
            // moveToNext from the start position visits every row once. Each row goes to alerts or
            // places by isGeofence, keeping cursor order within each list.
            while (cursor.moveToNext()) {
                PlaceInfo place = PlaceInfo.fromCursor(cursor);
                if (place != null)
                    (place.isGeofence() ? result.alerts : result.places).add(place);
            }
        } finally {
            // Closed in finally, so a row that throws while being read still leaves the cursor
            // closed.
            cursor.close();
        }
        return result;
    }

    /**
     * All platform places, then each Google place that no platform place stands for (same source and
     * source id). A Google place the platform also returned goes to duplicates instead.
     */
    static Callbacks mergePlaces(List<PlaceInfo> googlePlaces, List<PlaceInfo> platformPlaces) {
        List<PlaceInfo> places = new ArrayList<>();
        List<PlaceInfo> duplicates = new ArrayList<>();
        // Null platform entries are dropped here, so the comparison below never reads a null
        // platform place.
        if (platformPlaces != null) {
            for (PlaceInfo place : platformPlaces) {
                if (place != null)
                    places.add(place);
            }
        }
        // Fixed before any Google place is added. Each Google place is therefore compared only
        // with platform places, never with another Google place, so two equal Google places are
        // both kept.
        int platformCount = places.size();
        if (googlePlaces != null) {
            for (PlaceInfo google : googlePlaces) {
                boolean duplicate = false;
                for (int i = 0; i < platformCount && !duplicate; i++) {
                    PlaceInfo place = places.get(i);
                    // TextUtils.equals treats two nulls as equal. Example: platform [A(s,1)] and
                    // Google [X(s,1), Y(s,2)] give places [A, Y] and duplicates [X].
                    duplicate = TextUtils.equals(place.getSource(), google.getSource())
                            && TextUtils.equals(place.getSourceId(), google.getSourceId());
                }
                if (duplicate)
                    duplicates.add(google);
                else
                    places.add(google);
            }
        }
        return new Callbacks(places, duplicates);
    }

    /**
     * The places the device is likely at, as told by the Places API; empty without fine location
     * permission, Play services or a connection. Blocks: not for the main thread.
     */
    static List<PlaceInfo> fetchGooglePlaces(Context context) {
        List<PlaceInfo> result = new ArrayList<>();
        // Both checks come before any connection, so without the permission or Play services
        // nothing blocks and the list comes back empty.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != ConnectionResult.SUCCESS)
            return result;

        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        // Waits up to 10 seconds for the connection, and up to 10 more below for the current
        // place.
        if (!client.blockingConnect(10, TimeUnit.SECONDS).isSuccess()) {
            Logger.error(TAG, "Places API connection failed");
            return result;
        }
        try {
            PlaceLikelihoodBuffer buffer = Places.PlaceDetectionApi.getCurrentPlace(client, null)
                    .await(10, TimeUnit.SECONDS);
            if (buffer.getStatus().isSuccess()) {
                for (int i = 0; i < buffer.getCount(); i++) {
                    Place place = buffer.get(i).getPlace();
                    // PlaceInfo needs an address.
                    if (place.getAddress() != null)
                        result.add(new PlaceInfo(place));
                }
            }
            // The buffer is released once its places have been copied into new PlaceInfo objects.
            buffer.release();
        } finally {
            // Disconnects even when reading the buffer throws.
            client.disconnect();
        }
        return result;
    }
}
