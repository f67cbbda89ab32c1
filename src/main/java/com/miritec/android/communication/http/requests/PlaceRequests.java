/*
 * Creates a place through the Retrofit API interface, synchronously on the calling thread.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;

import retrofit2.Response;

/**
 * The older screens' place calls.
 */
public final class PlaceRequests {
    private PlaceRequests() {
    }

    /**
     * Creates the place (its name, centre and radius) in the circle, as a place of that type from
     * that source; blocks. Answers the place as the server keeps it.
     */
    public static Place createPlace(Context context, Place place, String circleId, Place.Type type, String source)
            throws ApiException, IOException {
        // Sends the place's name, coordinates and radius with the type's id and the source.
        // execute blocks, so this must run off the main thread.
        Response<Place> response = Life360Platform.getInterface(context).createPlace(circleId, place.name,
                place.latitude, place.longitude, place.radius, type.id, source).execute();
        if (!response.isSuccessful()) {
            // Any answer outside 2xx becomes an ApiException built from the response, while
            // network failures reach the caller as IOException.
            throw Life360Platform.createApiException(context, response);
        }
        return response.body();
    }
}
