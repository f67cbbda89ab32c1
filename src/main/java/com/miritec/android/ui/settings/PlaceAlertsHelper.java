/*
 * Each save reads the active circle id on the calling thread. A named worker thread then builds
 * one alert entry (member id, and arrive and leave as "1" or "0") and sends it with putPlaceAlerts
 * for the alert's place. Success is silent; a non-successful response or any exception shows the
 * place_alert_not_saved toast on the UI thread.
 */
package com.miritec.android.ui.settings;

import android.widget.Toast;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.places.geofences.GeofenceAlert;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/** Saves one member's arrive and leave alerts for one place of the active circle, on its own thread. */
class PlaceAlertsHelper {
    private final PlaceAlertsSettingsActivity activity;

    PlaceAlertsHelper(PlaceAlertsSettingsActivity activity) {
        this.activity = activity;
    }

    void save(final GeofenceAlert alert) {
        final String circleId = CircleManager.getInstance(activity).getActiveCircleId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // Index 0, because each request carries one alert.
                params.put("alerts[0][memberId]", alert.getMemberId());
                // The alert's flags are read when the thread runs, not when save was called.
                params.put("alerts[0][arrives]", alert.arriving ? "1" : "0");
                params.put("alerts[0][leaves]", alert.departing ? "1" : "0");
                boolean saved = false;
                try {
                    Response<ResponseBody> response = Life360Platform.getInterface(activity)
                            .putPlaceAlerts(circleId, alert.getPlaceId(), params).execute();
                    saved = response.isSuccessful();
                } catch (Exception e) {
                    Logger.warn("PlaceAlertsHelper", "alert not saved: " + e);
                }
                // saved stays false both for a refused response and for an exception, so both show
                // the same toast.
                if (!saved) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, Strings.place_alert_not_saved, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "PlaceAlertsHelper").start();
    }
}
