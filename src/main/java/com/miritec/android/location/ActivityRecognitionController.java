/*
 * Process-wide singleton that switches activity-recognition updates on and off through the Play
 * services client, with results delivered by a broadcast PendingIntent. Starting and stopping
 * build the same PendingIntent, so removal matches the earlier request.
 */
package com.miritec.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.miritec.android.shared.IntentFactory;

/**
 * Starts and stops Play services' activity recognition; its results are broadcast to the app
 * (ActivityDetectorAlarmReceiver takes them).
 */
public class ActivityRecognitionController {
    /**
     * Default update interval: one minute in ms.
     */
    private static final long DETECTION_INTERVAL = 60000L;
    private static ActivityRecognitionController instance;

    private final Context context;

    private ActivityRecognitionController(Context context) {
        this.context = context;
    }

    public static synchronized ActivityRecognitionController getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton does not keep whichever component
            // called first.
            instance = new ActivityRecognitionController(context.getApplicationContext());
        }
        return instance;
    }

    private PendingIntent getPendingIntent() {
        Intent intent = IntentFactory.create(context, ".CustomIntent.ACTION_ACTIVITY_DETECTED");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call yield one matching
        // PendingIntent, which removeActivityUpdates needs to find the request.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startUpdates() {
        resumeUpdates(DETECTION_INTERVAL);
    }

    /** Asks for activity updates every detectionInterval ms (0: as often as there are). */
    public void resumeUpdates(long detectionInterval) {
        ActivityRecognition.getClient(context).requestActivityUpdates(detectionInterval, getPendingIntent());
    }

    public void stopUpdates() {
        ActivityRecognition.getClient(context).removeActivityUpdates(getPendingIntent());
    }
}
