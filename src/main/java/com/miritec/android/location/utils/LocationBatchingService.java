/*
 * Queues one location sample at a time and uploads the stored samples as a single JSON batch.
 * enqueueBatch packs the header map and sampling time into an intent whose action is the package
 * name plus a fixed suffix, and starts the service. IntentService then delivers each intent, one
 * at a time, to onHandleIntent on a worker thread. That method stores the sample, reads a batch
 * back from the database, posts it with the send time, and deletes the sent rows only when the
 * server reports success. The database handle is opened in onCreate and closed in onDestroy, so it
 * lives exactly as long as the service.
 */
package com.miritec.android.location.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.database.LocationDatabase;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationBatchingService extends IntentService {
    private LocationDatabase db;

    public LocationBatchingService() {
        super("LocationBatchingService");
    }

    /**
     * HashMap is Serializable, which lets it travel as an intent extra and come back through
     * getSerializableExtra.
     */
    public static void enqueueBatch(Context context, HashMap<String, String> locationHeaderParams, long samplingTime) {
        Intent intent = new Intent(context, LocationBatchingService.class);
        intent.putExtra(EXTRA_LOCATION_HEADER, locationHeaderParams);
        intent.putExtra(EXTRA_SAMPLING_TIME, samplingTime);
        // Prefixing the package name gives a per-app action, for example "com.example.app" plus
        // the suffix; onHandleIntent matches only the suffix.
        intent.setAction(context.getPackageName() + ACTION_LOCATION_BATCHING);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Intents that are null, have no action, or have an action that does not end with the
        // suffix are silently ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(ACTION_LOCATION_BATCHING)) {
            HashMap<String, String> locationHeaderParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_LOCATION_HEADER);
            // A missing sampling-time extra is stored as -1.
            long samplingTime = intent.getLongExtra(EXTRA_SAMPLING_TIME, -1);
            // The new sample is written before any network work, so it stays stored if the send
            // below fails.
            db.addLocation(locationHeaderParams, samplingTime);

            LocationDatabase.LocationBatch locationBatch = db.getLocationBatch();
            // With no batch available, nothing is sent and the method ends after logging.
            if (locationBatch == null) {
                Logger.d(TAG, "LocationBatchObject is null");
                return;
            }

            JSONArray locationArray = locationBatch.locations;
            long firstEntryId = locationBatch.firstEntryId;
            long lastEntryId = locationBatch.lastEntryId;
            long currentTimeStamp = System.currentTimeMillis();

            JSONObject locationBatchJson = new JSONObject();
            try {
                locationBatchJson.put("sent_time_ms", currentTimeStamp);
                locationBatchJson.put("locations", locationArray);
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
            // The payload has the form {"sent_time_ms": <now>, "locations": [...]}; if a put
            // throws, the error is reported and whatever was added is still sent.
            String locationJson = locationBatchJson.toString();
            try {
                // execute() runs the request synchronously, which works here because
                // onHandleIntent runs off the main thread; a non-successful response deletes
                // nothing and reports nothing.
                if (Life360Platform.getInterface(this).sendLocationBatch(locationJson).execute().isSuccessful()) {
                    Logger.log(TAG, "SUCCESSFULLY sent location batch");
                    DebugLog.log(TAG, "SUCCESSFULLY sent location batch");
                    // Only the id range captured from this batch is removed, so rows outside it
                    // are kept for a later upload.
                    db.deleteLocations(firstEntryId, lastEntryId);
                }
            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used so the database does not hold a reference to the service
        // instance.
        db = new LocationDatabase(getApplicationContext());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null)
            db.close();
    }

    //------------------------------------------------------------------------------
    // Static Fields
    //------------------------------------------------------------------------------

    private static final String TAG = "LocationBatchingService";
    private static final String ACTION_LOCATION_BATCHING = ".LocationBatchingService.ACTION_PROCESS_LOCATION";

    public static final String EXTRA_LOCATION_HEADER = "EXTRA_LOCATION_HEADER";
    public static final String EXTRA_SAMPLING_TIME = "EXTRA_SAMPLING_TIME";


}
