/*
 * Deletes a place on the server with a synchronous call and turns both kinds of failure into one
 * ApiException type, so callers handle a single exception.
 */
package com.miritec.android.places.geofences;

import android.content.Context;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;

import retrofit2.Response;

/**
 * Server calls on a circle's places (geofences). Blocking: not for the main thread.
 */
public final class GeofenceManager {

    private GeofenceManager() {
    }

    /** Deletes the place on the server; a refusal or a network failure throws with the message to show. */
    public static void deletePlace(Context context, String circleId, String placeId) throws ApiException {
        try {
            Response<Void> response = Life360Platform.getInterface(context).deletePlace(circleId, placeId).execute();
            if (!response.isSuccessful()) {
                throw Life360Platform.createApiException(context, response);
            }
        } catch (IOException e) {
            // Ends here when no reply came at all, as on a network or I/O failure; a reply outside
            // 2xx is converted above.
            throw new ApiException(context, e);
        }
    }
}
