/*
 * Fetches a circle's places or place alerts off the main thread and hands the results to a
 * GeofenceListener on the main looper. Each public call reads its circle id on the calling thread,
 * starts a new thread that runs places or alerts, and passes the answer to post. The released flag
 * is the only shared state. Once it is set, any answer not yet delivered is dropped, but threads
 * already running still finish their requests.
 */
package com.miritec.android.remote.tasks.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.models.gson.PlaceAlertSettings;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.PlaceType;
import com.miritec.android.places.geofences.GeofenceAlert;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/**
 * Looks a circle's places and place alerts up for the place screens, on its own thread, and tells
 * the listener on the main thread: fetchPlaces and fetchAlerts for the active circle, start for the
 * places of a member's circle. useCache: answer from the places the app already keeps when it has
 * them. After release() or cancel(), answers still to come are dropped.
 */
public class AddressLookupTask {
    private static final String TAG = "AddressLookupTask";

    private final Context context;
    private final GeofenceListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so a write from any thread is seen by the check in post.
     */
    private volatile boolean released;

    public AddressLookupTask(Context context, GeofenceListener listener) {
        // The application context is kept instead of the caller's, so running threads do not hold
        // the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** The active circle's places, to onPlacesReceived (an empty list when they could not be had). */
    public void fetchPlaces(final String userId, final boolean useCache) {
        // The circle id is read now on the caller's thread, so a later change of active circle
        // does not affect this request.
        final String circleId = CircleManager.getInstance(context).getActiveCircleId();
        run(new Runnable() {
            @Override
            public void run() {
                List<GeofencePlace> places = places(circleId, useCache);
                // A failed lookup reaches the listener as an empty list, so onPlacesReceived never
                // gets null.
                final List<GeofencePlace> answer = places != null ? places : new ArrayList<GeofencePlace>();
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlacesReceived(answer);
                    }
                });
            }
        });
    }

    /** The alerts the user gets for each member at each of the active circle's places, to onAlertsReceived. */
    public void fetchAlerts(final String userId, boolean useCache) {
        final String circleId = CircleManager.getInstance(context).getActiveCircleId();
        run(new Runnable() {
            @Override
            public void run() {
                // This is null when the request fails or throws, and the listener then receives
                // null.
                final List<GeofenceAlert> alerts = alerts(circleId, userId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAlertsReceived(alerts);
                    }
                });
            }
        });
    }

    /** The places of the circle the member is in, to onPlacesLoaded, or onPlacesUnavailable. */
    public void start(final String memberId, final boolean useCache) {
        Circle found = null;
        // The first circle that has the member is kept; later matches are ignored because found is
        // no longer null.
        for (Circle circle : CircleManager.getInstance(context).getCircles()) {
            found = found == null && circle.hasFamilyMember(memberId) ? circle : found;
        }
        // A member found in no known circle falls back to the active circle.
        final String circleId = found != null ? found.getId() : CircleManager.getInstance(context).getActiveCircleId();
        run(new Runnable() {
            @Override
            public void run() {
                final List<GeofencePlace> places = places(circleId, useCache);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Null means the lookup failed, and the member id is reported as the one
                        // whose places are unavailable.
                        if (places != null) {
                            listener.onPlacesLoaded(places);
                        } else {
                            listener.onPlacesUnavailable(Collections.singletonList(memberId));
                        }
                    }
                });
            }
        });
    }

    public void release() {
        // Nothing resets the flag, so after this no further answers are delivered.
        released = true;
    }

    public void cancel() {
        // Same effect as release: threads already running are not stopped, only their answers are
        // discarded.
        released = true;
    }

    private void run(Runnable work) {
        // Each call gets a fresh thread named after TAG, and nothing limits how many run at once.
        new Thread(work, TAG).start();
    }

    private void post(final Runnable answer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the callback runs, not when it is posted, so a release
                // in between still drops it.
                if (!released) {
                    answer.run();
                }
            }
        });
    }

    private List<GeofencePlace> places(String circleId, boolean useCache) {
        Circle kept = CircleManager.getInstance(context).getCircle(circleId);
        // The kept copy is used only when the caller asks for it and the circle is known with
        // places loaded; otherwise the server is asked.
        Places places = useCache && kept != null && kept.hasPlacesData() ? kept.getPlaces() : null;
        try {
            if (places == null) {
                // A blocking Retrofit call, which is possible here because this runs on a worker
                // thread.
                Response<Places> response = Life360Platform.getInterface(context).getGeofences(circleId).execute();
                // An error status or an empty body gives null, and so does any exception in this
                // block.
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                places = response.body();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "places not fetched: " + e);
            return null;
        }
        List<GeofencePlace> result = new ArrayList<GeofencePlace>();
        for (Place place : places) {
            // The Location carries only the coordinates; its provider string is just a label.
            Location location = new Location("place");
            location.setLatitude(place.latitude);
            location.setLongitude(place.longitude);
            GeofencePlace geofencePlace = new GeofencePlace(place.id, place.name, location, place.radius, place.ownerId);
            // Place types map by enum constant name, and a place with no type becomes OTHER.
            geofencePlace.setPlaceType(place.type != null ? PlaceType.valueOf(place.type.name()) : PlaceType.OTHER);
            result.add(geofencePlace);
        }
        return result;
    }

    private List<GeofenceAlert> alerts(String circleId, String userId) {
        try {
            Response<PlaceAlertSettings> response = Life360Platform.getInterface(context).getAllPlaceAlerts(circleId).execute();
            if (!response.isSuccessful() || response.body() == null || response.body().members == null) {
                return null;
            }
            List<GeofenceAlert> alerts = new ArrayList<GeofenceAlert>();
            for (PlaceAlertSettings.MemberAlerts member : response.body().members) {
                for (PlaceAlertSettings.AlertSettings settings : member.alerts) {
                    // Each member's settings become one alert apiece, all for the same viewing
                    // user: 2 members with 3 settings each give 6 alerts.
                    alerts.add(new GeofenceAlert(settings.placeId, userId, member.memberId, settings.arrives, settings.leaves));
                }
            }
            return alerts;
        } catch (Exception e) {
            Logger.warn(TAG, "alerts not fetched: " + e);
            return null;
        }
    }
}
