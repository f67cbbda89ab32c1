/*
 * Posts a circle's places and place-alert settings between the server and local storage, running
 * on the IntentService worker thread. The static starters build intents with either the places
 * action or the alerts action. onHandleIntent drops the work when BatteryUtils.canRun refuses,
 * then routes to syncPlaces or syncPlaceAlerts. Places sync first refreshes the circle's geofences
 * through CircleManager, then replaces the local places and reports code 1 or 0 through an
 * optional ResultReceiver that forwards to a PlacesSyncListener. Alerts sync uploads locally dirty
 * alerts, then downloads the circle's full alert set, throttled through ComponentReset unless
 * forced.
 */
package com.miritec.android.places;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.PlaceAlertSettings;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.ErrorType;
import com.miritec.utils360.ComponentReset;
import com.miritec.utils360.checks.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class PlacesSyncService extends IntentService {

    /**
     * Action names carry the class's canonical name as a prefix, and onHandleIntent matches them
     * exactly with equals.
     */
    private static final String actionSyncPlaces = PlacesSyncService.class.getCanonicalName() + ".ACTION_SYNC_PLACES";
    private static final String actionSyncAlerts = PlacesSyncService.class.getCanonicalName() + ".ACTION_SYNC_ALERTS";

    private static final String extraCircleId = PlacesSyncService.class.getCanonicalName() + ".EXTRA_CIRCLE_ID";
    private static final String extraForce = PlacesSyncService.class.getCanonicalName() + ".EXTRA_FORCE";

    /**
     * This extra is set only when a listener was given, so the handler reads it as possibly null
     * and the notify methods check for that.
     */
    private static final String extraResultReceiver = PlacesSyncService.class.getCanonicalName() + ".EXTRA_RESULT_RECEIVER";

    /**
     * Invalid input is reported through Preconditions and no service is started. When a listener
     * is given, the receiver creates its Handler on this calling thread, so that thread needs a
     * Looper and the callbacks run on it.
     */
    public static void startPlacesSync(Context context, String circleId, final PlacesSyncListener placesSyncListener) {
        if (context == null || TextUtils.isEmpty(circleId)) {
            Preconditions.fail();
            return;
        }

        Intent intent = new Intent(context, PlacesSyncService.class);
        intent.setAction(actionSyncPlaces);
        intent.putExtra(extraCircleId, circleId);
        if (placesSyncListener != null) {
            PlacesSyncResultReceiver resultReceiver = new PlacesSyncResultReceiver(placesSyncListener);
            intent.putExtra(PlacesSyncService.extraResultReceiver, resultReceiver);
        }

        context.startService(intent);
    }

    /**
     * force skips the one-day throttle on the download in syncPlaceAlerts; dirty alerts are
     * uploaded either way.
     */
    public static void startAlertsSync(Context context, String circleId, boolean force) {
        if (context == null || TextUtils.isEmpty(circleId)) {
            Preconditions.fail();
            return;
        }

        Intent intent = new Intent(context, PlacesSyncService.class);
        intent.setAction(actionSyncAlerts);
        intent.putExtra(extraCircleId, circleId);
        intent.putExtra(extraForce, force);

        context.startService(intent);
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public PlacesSyncService() {
        super(PlacesSyncService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // The battery check comes before any action, so a refused intent is dropped and a waiting
        // listener never gets a callback.
        if (!BatteryUtils.canRun(this) || TextUtils.isEmpty(action)) {
            return;
        }

        if (actionSyncPlaces.equals(action)) {
            String circleId = intent.getStringExtra(extraCircleId);
            ResultReceiver resultReceiver = intent.getParcelableExtra(extraResultReceiver);

            // An empty circle id is dropped silently, again with no callback.
            if (!TextUtils.isEmpty(circleId)) {
                syncPlaces(circleId, resultReceiver);
            }
        } else if (actionSyncAlerts.equals(action)) {
            String circleId = intent.getStringExtra(extraCircleId);
            boolean force = intent.getBooleanExtra(extraForce, false);

            if (!TextUtils.isEmpty(circleId)) {
                syncPlaceAlerts(circleId, force);
            }
        }
    }

    /**
     * Failures here are ignored by syncPlaces. A network error, a non-2xx response, a null body or
     * a circle unknown to CircleManager all leave the stored circle unchanged.
     */
    private void refreshGeofences(String circleId) {
        Response<Places> response = null;
        try {
            response = Life360Platform.getInterface(this).getGeofences(circleId).execute();
        } catch (IOException e) {
            // Network error.
        }

        if (response != null && response.isSuccessful()) {
            Circle circle = CircleManager.getInstance(this).getCircle(circleId);
            Places places = response.body();

            if (circle != null && places != null) {
                circle.setPlaces(places);
                CircleManager.getInstance(this).saveCircle(circle);
            }
        }
    }

    /**
     * Two different Places models are used: the gson one for geofences and this fully qualified
     * one for the place list.
     */
    private void syncPlaces(String circleId, ResultReceiver resultReceiver) {
        refreshGeofences(circleId);

        Response<com.miritec.android.places.data.models.Places> response = null;
        try {
            response = Life360Platform.getInterface(this).getPlaces(circleId).execute();
        } catch (IOException e) {
            // Network error.
        }

        // A null response means the call threw IOException.
        if (response == null || !response.isSuccessful()) {
            notifyFailure(resultReceiver);
            return;
        }

        com.miritec.android.places.data.models.Places places = response.body();
        if (places == null || places.places == null) {
            notifyFailure(resultReceiver);
            return;
        } else if (places.places.size() == 0) {
            // If a circle has no places left, just return.
            notifySuccess(resultReceiver);
            // The provider is not called for an empty list, so nothing stored locally is replaced,
            // yet success is still reported.
            return;
        }

        List<ContentValues> contentValues = new ArrayList<>();

        // Null entries are skipped, and each remaining place is converted with the circle id
        // attached.
        for (PlaceInfo place : places.places) {
            if (place != null) {
                contentValues.add(place.toContentValues(circleId));
            }
        }

        int inserted = PlacesProvider.replacePlaces(this,
                contentValues.toArray(new ContentValues[contentValues.size()]));

        // Success depends only on replacePlaces returning a positive count.
        if (inserted > 0) {
            notifySuccess(resultReceiver);
        } else {
            notifyFailure(resultReceiver);
        }
    }

    /**
     * Code 1 matches the success branch of PlacesSyncResultReceiver; no result data is sent.
     */
    private void notifySuccess(ResultReceiver resultReceiver) {
        if (resultReceiver != null) {
            resultReceiver.send(1, null);
        }
    }

    /**
     * Code 0 matches the failure branch of PlacesSyncResultReceiver.
     */
    private void notifyFailure(ResultReceiver resultReceiver) {
        if (resultReceiver != null) {
            resultReceiver.send(0, null);
        }
    }

    /**
     * Uploads run on every call, before the throttle check, so local edits are pushed even when
     * the download is skipped.
     */
    private void syncPlaceAlerts(String circleId, boolean force) {
        // First take care of dirty alerts.
        Cursor dirtyCursor = getContentResolver().query(
                PlacesProvider.alertUri,
                new String[]{"_id", "circle_id", "member_id", "place_id", "arrives", "leaves"},
                "dirty = 1",
                null,
                null);

        // The dirty query has no circle filter, so dirty alerts of every circle are uploaded, each
        // with its own row's circle id. A row whose upload fails stays dirty and is tried again on
        // the next sync.
        if (dirtyCursor != null) {
            while (dirtyCursor.moveToNext()) {
                long alertId = dirtyCursor.getLong(dirtyCursor.getColumnIndex("_id"));
                String alertCircleId = dirtyCursor.getString(dirtyCursor.getColumnIndex("circle_id"));
                String memberId = dirtyCursor.getString(dirtyCursor.getColumnIndex("member_id"));
                PlaceAlertSettings.AlertSettings alertSettings = PlaceAlertSettings.AlertSettings.fromCursor(dirtyCursor);

                uploadAlert(alertId, alertCircleId, memberId, alertSettings);
            }

            dirtyCursor.close();
        }

        // Then fetch all alerts for the circle.
        ComponentReset componentReset = ComponentReset.getInstance(this);
        // The throttle key is per circle.
        String key = PlacesSyncService.class.getSimpleName() + "_" + circleId;

        // Example: if the last reset was at T, a call at T plus 23 hours returns here, while a
        // call at T plus 25 hours fetches.
        if (!force && componentReset.getLastResetTime(key) + AlarmManager.INTERVAL_DAY >
                System.currentTimeMillis()) {
            // This circle was reset less than a day ago. Do nothing.
            return;
        }

        // The fetch returns null on a network error or a non-2xx response.
        PlaceAlertSettings placeAlertSettings = fetchPlaceAlerts(circleId);

        if (placeAlertSettings != null) {
            ContentValues[] contentValuesArray = placeAlertSettings.toContentValuesArray(circleId);

            if (contentValuesArray != null && contentValuesArray.length > 0) {
                getContentResolver().bulkInsert(PlacesProvider.alertUri, contentValuesArray);
            }
        }

        // markReset runs even when the fetch failed, so a failed download also waits a day unless
        // forced.
        componentReset.markReset(key);
    }

    /**
     * Sends a single alert as form fields with index 0; the booleans are encoded as "1" or "0".
     */
    private void uploadAlert(long alertId, String circleId, String memberId,
                             PlaceAlertSettings.AlertSettings alertSettings) {
        // Null settings are flagged and skipped without any upload.
        Preconditions.checkNotNull(alertSettings);
        if (alertSettings == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("alerts[0][memberId]", memberId);
        params.put("alerts[0][arrives]", String.valueOf(alertSettings.arrives ? 1 : 0));
        params.put("alerts[0][leaves]", String.valueOf(alertSettings.leaves ? 1 : 0));

        Response<ResponseBody> response;

        try {
            response = Life360Platform.getInterface(this).putPlaceAlerts(circleId,
                    alertSettings.placeId, params).execute();
        } catch (IOException e) {
            // Network error. Try again later.
            return;
        }

        // A successful upload clears the dirty flag. UNAUTHORIZED deletes the local row. Any other
        // error code leaves the row dirty for the next sync.
        if (response.isSuccessful()) {
            markAlertSynced(alertId, alertSettings);
        } else if (ErrorType.UNAUTHORIZED.equals(ErrorType.fromCode(response.code()))) {
            // Unauthorized: remove the local alert.
            deleteAlert(alertId);
        }
    }

    /**
     * The update also matches arrives and leaves. If the row was edited to other values while the
     * upload ran, it stays dirty and the newer values go up on the next sync.
     */
    private void markAlertSynced(long alertId, PlaceAlertSettings.AlertSettings alertSettings) {
        ContentValues values = new ContentValues();
        values.put("dirty", false);

        getContentResolver().update(
                PlacesProvider.alertUri,
                values,
                "_id = ? " +
                "AND arrives = ? " +
                "AND leaves = ? ",
                new String[]{
                        String.valueOf(alertId),
                        alertSettings.arrives ? "1" : "0",
                        alertSettings.leaves ? "1" : "0",
                });
    }

    private void deleteAlert(long alertId) {
        getContentResolver().delete(
                PlacesProvider.alertUri,
                "_id = ?",
                new String[]{String.valueOf(alertId)});
    }

    /**
     * Returns null on IOException or on an unsuccessful response, and otherwise the body, which
     * may itself be null.
     */
    private PlaceAlertSettings fetchPlaceAlerts(String circleId) {
        Response<PlaceAlertSettings> response;

        try {
            response = Life360Platform.getInterface(this).getAllPlaceAlerts(circleId).execute();
        } catch (IOException e) {
            return null;
        }

        return response.isSuccessful() ? response.body() : null;
    }

    /**
     * Forwards the codes from notifySuccess and notifyFailure to the listener; codes other than 0
     * and 1 are ignored.
     */
    @SuppressLint("ParcelCreator")
    private static class PlacesSyncResultReceiver extends ResultReceiver {

        private PlacesSyncListener placesSyncListener;

        public PlacesSyncResultReceiver(PlacesSyncListener placesSyncListener) {
            // The no-argument Handler binds to the Looper of the thread that called
            // startPlacesSync.
            super(new Handler());

            this.placesSyncListener = placesSyncListener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                placesSyncListener.onSyncFailure();
            } else if (resultCode == 1) {
                placesSyncListener.onSyncSuccess();
            }
        }
    }

    /**
     * The callbacks run on the thread that called startPlacesSync, not on the service's worker
     * thread.
     */
    public interface PlacesSyncListener {

        public void onSyncSuccess();

        public void onSyncFailure();
    }
}
