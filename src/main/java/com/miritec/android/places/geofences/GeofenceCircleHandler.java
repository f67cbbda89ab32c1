/*
 * Handles geofence events for one circle id with asynchronous Retrofit calls. A created geofence
 * leads to a fetch of its place, which is merged into the cached circle, saved and announced in a
 * notification. A violation is posted with its place and geofence ids. Failures on either path are
 * only logged and never retried.
 */
package com.miritec.android.places.geofences;

import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NotificationBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The geofence work of one circle. A place whose geofence was created is fetched, stored in the
 * circle and told to the user in a notification; a geofence violation is reported to the server.
 * The calls run off the main thread; their answers come back on it.
 */
class GeofenceCircleHandler {
    private static final String TAG = "GeofenceCircleHandler";

    private final Context context;
    private final String circleId;

    GeofenceCircleHandler(Context context, String circleId) {
        // The application context is kept because the callbacks can run after the caller is gone.
        this.context = context.getApplicationContext();
        this.circleId = circleId;
    }

    void onGeofenceCreated(final String placeId, String geofenceId) {
        // geofenceId is used only in this log line; the place is fetched by placeId alone.
        Logger.debug(TAG, "Geofence " + geofenceId + " created for place " + placeId);
        Life360Platform.getInterface(context).getPlace(circleId, placeId).enqueue(new Callback<Place>() {
            @Override
            public void onResponse(Call<Place> call, Response<Place> response) {
                Place place = response.body();
                Circle circle = CircleManager.getInstance(context).getCircle(circleId);
                // All three checks are needed: a reply without a body, or a circle no longer in
                // the local cache, is treated like a failed request, and the logged code can then
                // be a success code.
                if (!response.isSuccessful() || place == null || circle == null) {
                    Logger.error(TAG, "Could not load place " + placeId + ": " + response.code());
                    return;
                }
                // The place is merged into the circle first so that the saved circle includes it.
                circle.getPlaces().addOrUpdate(place);
                CircleManager.getInstance(context).saveCircle(circle);
                // The tag names the circle and the id is the place id's hash, so two places in one
                // circle share the tag but differ in id.
                new NotificationBuilder(context)
                        .setTag("GeofenceCreated." + circleId)
                        .setId(placeId.hashCode())
                        .setTitle(circle.getName())
                        .setText(context.getString(R.string.place_x_added, place.name))
                        .show();
            }

            @Override
            public void onFailure(Call<Place> call, Throwable t) {
                Logger.error(TAG, "Could not load place " + placeId + ": " + t);
            }
        });
    }

    void onGeofenceViolation(String placeId, String geofenceId) {
        Map<String, String> params = new HashMap<>();
        params.put("placeId", placeId);
        params.put("geofenceId", geofenceId);
        Life360Platform.getInterface(context).postPlaceViolation(circleId, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any reply, including an error status, is only logged.
                Logger.debug(TAG, "Violation sent: " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.error(TAG, "Violation not sent: " + t);
            }
        });
    }
}
