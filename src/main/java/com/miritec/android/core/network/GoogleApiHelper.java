/*
 * Runs one reverse-geocode lookup on an AsyncTask worker and passes the outcome to a callback on
 * the main thread. The worker returns either an Address or an error string as a plain Object, and
 * onPostExecute tells the two apart by type. Each call starts a new task and a new Geocoder, with
 * no shared state between calls.
 */
package com.miritec.android.core.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Street addresses of positions, looked up with the platform geocoder off the main thread.
 */
public final class GoogleApiHelper {

    /** Hears the address found, or why none was. */
    public interface GeocodeCallback {
        void onResponse(Address address);

        void onError(String error);
    }

    private GoogleApiHelper() {
    }

    /** The callback runs on the main thread. */
    public static void reverseGeocode(Context context, final double latitude, final double longitude, final GeocodeCallback callback) {
        // The application context means the geocoder does not keep a reference to the caller's
        // screen.
        final Geocoder geocoder = new Geocoder(context.getApplicationContext());
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Asks for at most one result, and only the first is ever used.
                    List<Address> found = geocoder.getFromLocation(latitude, longitude, 1);
                    // A null or empty result becomes an error message, so onResponse only ever
                    // receives a real Address.
                    return found == null || found.isEmpty() ? "no address found" : found.get(0);
                } catch (IOException | IllegalArgumentException e) {
                    // String.valueOf turns a null message into "null", so the result is always an
                    // Address or a String and the cast below holds.
                    return String.valueOf(e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Address) {
                    callback.onResponse((Address) result);
                } else {
                    // Everything that is not an Address here is one of the strings set in
                    // doInBackground.
                    callback.onError((String) result);
                }
            }
        }.execute();
    }
}
