/*
 * Turns activity recognition results into stored entries and uploads them in batches.
 * handleRecognitionResult filters the most probable activity, restarts updates and sends name,
 * elapsed-realtime sample time and all probable activities as JSON to this service. onHandleIntent
 * runs on the IntentService worker thread. It extends the last entry when the activity name is
 * unchanged and adds a new one otherwise. Then, for every non-null intent, it compares the wall
 * clock with the stored last-upload time and either uploads all collected entries or sets an
 * alarm. A successful upload marks entries uploaded, cancels that alarm and saves the new upload
 * time.
 */
package com.miritec.android.location;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Stores detected physical activities and uploads them to the platform in batches.
 */
public class ActivityDetectionService extends IntentService {
    /**
     * Created in onCreate and closed in onDestroy, so it is valid for every onHandleIntent call in
     * between.
     */
    private ActivityStore store;

    public ActivityDetectionService() {
        super("ActivityDetectionService");
    }

    private void uploadActivities(String data, long sampledTimestamp) {
        if (TextUtils.isEmpty(data)) {
            String log = "Data is empty! Aborting transaction with platform side";
            Logger.error("ActivityDetectionService", log);
        } else {
            try {
                // execute() is a blocking call, which is acceptable here because it runs on the
                // worker thread. An IOException is only reported; no retry alarm is set.
                Response response = Life360Platform.getInterfaceNoLocationData(this)
                        .sendPhysicalActivities(data).execute();
                if (response.isSuccessful()) {
                    String log = "SUCCESSFULLY sent physical activities batch";
                    Logger.debug("ActivityDetectionService", log);
                    DebugLog.info("ActivityDetectionService", log);
                    store.markUploaded(sampledTimestamp);
                    // Cancel the scheduled upload
                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // createUploadIntent rebuilds an equal PendingIntent (same receiver, package
                    // and request code 0), so this removes any alarm set by scheduleUpload.
                    alarm.cancel(createUploadIntent());

                    // Storing the time of the last uploading
                    SharedPreferences mPrefs = getSharedPreferences("ActivityDetectionServicePrefFile", 0);
                    // This wall-clock value is what onHandleIntent compares against to decide
                    // between uploading and scheduling.
                    mPrefs.edit().putLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", System.currentTimeMillis()).apply();
                } else {
                    // errorBody().string() can itself throw IOException, which the catch below
                    // reports.
                    String errorLog = "Could not send batch." + " " + response.errorBody().string();
                    Logger.error("ActivityDetectionService", errorLog);
                }
            } catch (IOException e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Converts a wall-clock target into elapsed realtime. For example, a stored time 600000 ms
     * ahead of now gives diff 600000, so the alarm fires 10 minutes from the current
     * elapsedRealtime. Callers reach this only when now is not after the stored time, so diff is 0
     * or more.
     */
    private void scheduleUpload(long lastTimeActEvidenceSent) {
        long time = lastTimeActEvidenceSent;
        long diff = time - System.currentTimeMillis();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff, createUploadIntent());
    }

    private PendingIntent createUploadIntent() {
        Intent intent = new Intent(this, ActivityDetectionUploadScheduler.class);
        intent.setPackage(getPackageName());
        // With flags 0, an existing PendingIntent for an equal intent is returned, so the token
        // passed to cancel matches the one given to set.
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * If collectEntries throws, entries stays 0 and nothing is sent. A JSONArray string is never
     * empty (at least "[]"), so the entry count is what actually blocks empty uploads.
     */
    private void collectAndUpload(long lastTimeActEvidenceSent) {
        JSONArray data = new JSONArray();
        int entries = 0;
        try {
            entries = store.collectEntries(data, SystemClock.elapsedRealtime());
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        String dataString = data.toString();
        if (!TextUtils.isEmpty(dataString) && entries != 0) {
            String log = "Preparing to send " + entries + " entries of physical activities data to platform";
            Logger.debug("ActivityDetectionService", log);
            uploadActivities(dataString, lastTimeActEvidenceSent);
        }
    }

    /**
     * Builds {"activities":[{"type":name,"confidence":n},...]} in list order. An empty list yields
     * {"activities":[]}.
     */
    private static JSONObject activitiesToJson(List<DetectedActivity> detectedActivities) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        for (DetectedActivity activity : detectedActivities) {
            JSONObject sub = new JSONObject();
            sub.put("type", ActivityTypes.nameOf(activity.getType()));
            sub.put("confidence", activity.getConfidence());
            array.put(sub);
        }
        json.put("activities", array);
        return json;
    }

    /*
    Handles a result delivered by the activity recognition API and forwards
    the detected activities to this service for storing.
     */
    public static void handleRecognitionResult(Context context, ActivityRecognitionResult result) {
        if (context != null && result != null) {
            DetectedActivity activity = result.getMostProbableActivity();

            // Confidence 75 passes and 74 is dropped, for example, as are UNKNOWN and TILTING
            // whatever their confidence.
            int type = activity.getType();
            //ignoring unknown, tilting and low-confidence activities
            if (type == DetectedActivity.UNKNOWN || type == DetectedActivity.TILTING
                    || activity.getConfidence() < 75) {
                String log = "ActivityDetectionService: Most probable activity was = " + ActivityTypes.nameOf(type) + ", confidence = " + activity.getConfidence() + ". Aborting task";
                Logger.debug("ActivityDetectionService", log);
                DebugLog.info("ActivityDetectionService", log);
                return;
            }

            String log = "ActivityDetectionService: Most probable activity was = " + ActivityTypes.nameOf(type) + ", confidence = " + activity.getConfidence() + ". Received activity event successfully!";
            Logger.debug("ActivityDetectionService", log);
            DebugLog.info("ActivityDetectionService", log);

            // Detection is cancelled and then reported as detected before the store request is
            // sent: the updates asked for start again at their usual interval.
            ActivityRecognitionController.getInstance(context).stopUpdates();
            ActivityRecognitionController.getInstance(context).startUpdates();

            // The action ends with the suffix that onHandleIntent tests with endsWith, which
            // routes this intent into the storing branch.
            Intent intent = IntentFactory.create(context, ".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION");
            intent.putExtra("EXTRA_NEW_ACTIVITY_NAME", ActivityTypes.nameOf(type));
            // Elapsed time since boot, not wall-clock time. collectEntries is also given
            // elapsedRealtime, so the store sees both values on one clock.
            intent.putExtra("EXTRA_NEW_SAMPLED_TIMESTAMP", result.getElapsedRealtimeMillis());

            //create json object with all the acquired activities
            List<DetectedActivity> probableActivities = result.getProbableActivities();
            JSONObject json = null;
            try {
                json = activitiesToJson(probableActivities);
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
            // When the JSON cannot be built, the extra is left out and onHandleIntent returns
            // before storing anything.
            if (json != null) {
                intent.putExtra("EXTRA_NEW_ACTIVITIES", json.toString());
            }

            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("ActivityDetectionService", "Creating service...");
        store = new ActivityStore(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("ActivityDetectionService", "Destroying service...");
        if (store != null) {
            store.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // In the storing branch, a missing extra returns early and skips the upload check as well.
        // Intents with any other action skip storing and go straight to the upload check.
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().endsWith(".CustomIntent.ACTION_STORE_ACTIVITY_DETECTION")) {
                String activityName = "";
                long sampledTimestamp = 0;
                JSONObject activityData = null;
                if (!intent.hasExtra("EXTRA_NEW_ACTIVITY_NAME")) {
                    return;
                }
                activityName = intent.getStringExtra("EXTRA_NEW_ACTIVITY_NAME");
                if (!intent.hasExtra("EXTRA_NEW_SAMPLED_TIMESTAMP")) {
                    return;
                }
                sampledTimestamp = intent.getLongExtra("EXTRA_NEW_SAMPLED_TIMESTAMP", 0);
                if (!intent.hasExtra("EXTRA_NEW_ACTIVITIES")) {
                    return;
                }
                // On a parse error, activityData stays null and is still passed on to the store.
                try {
                    activityData = new JSONObject(intent.getStringExtra("EXTRA_NEW_ACTIVITIES"));
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                }
                // Get the last recorded activity name
                String mostProbableActivityName = "";
                // If reading fails, the name stays empty, which counts as a change and adds a new
                // entry.
                try {
                    mostProbableActivityName = store.getLastActivityName();
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                }
                // Checking if the recorded activity has changed
                if (!TextUtils.isEmpty(mostProbableActivityName) &&
                        activityName.equals(mostProbableActivityName)) {
                    //Updating the last stored entry
                    Logger.debug("ActivityDetectionService", "Most probable activity has not changed = " + activityName + ", updating its information");
                    store.updateLastActivity(activityData, activityName, sampledTimestamp);
                } else {
                    //Storing a new entry
                    store.addActivity(activityData, activityName, sampledTimestamp);
                }
            }

            //collect local activities data and send it to platform
            SharedPreferences preferences = getSharedPreferences("ActivityDetectionServicePrefFile", 0);
            // The default 0 means the first check always uploads, since the current time is
            // greater.
            long lastTimeActEvidenceSent = preferences.getLong("PREF_LAST_TIME_PHYSICAL_ACTIVITY_SENT", 0);
            long currTime = System.currentTimeMillis();
            Logger.debug("ActivityDetectionService", "Current time = " + currTime + ", last uploading time = " + lastTimeActEvidenceSent);
            // When the clock is not past the stored time, for example after it was set back, an
            // alarm for the remaining gap is set instead.
            if (currTime > lastTimeActEvidenceSent) {
                collectAndUpload(lastTimeActEvidenceSent);
            } else {
                scheduleUpload(lastTimeActEvidenceSent);
            }
        }
    }
}
