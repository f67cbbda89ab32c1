/*
 * Routes recognition broadcasts. The cancel action stops recognition updates. Otherwise any intent
 * carrying an ActivityRecognitionResult is passed to
 * ActivityDetectionService.handleRecognitionResult. Intents with no action, or with neither a
 * cancel action nor a result, are ignored.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.Logger;

/**
 * This receiver is notified when activity detection events arrive or detection is cancelled.
 */
public class ActivityDetectorAlarmReceiver extends BroadcastReceiver {

    private final String logTag = "ActivityDetectorAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null && intent.getAction() != null) {
            String log = "Received action = " + intent.getAction();
            Logger.debug(logTag, log);
            DebugLog.info(logTag, log);
            // The cancel check runs first, so an intent that both has the cancel action and
            // carries a result only stops updates.
            if(intent.getAction().endsWith(".CustomIntent.ACTION_CANCEL_ACTIVITY_DETECTION")) {
                Logger.debug(logTag, "ActivityDetectorAlarmReceiver: Cancelling activity detection events");
                ActivityRecognitionController.getInstance(context).stopUpdates();
            } else if (ActivityRecognitionResult.hasResult(intent)) {
                Logger.debug(logTag, "ActivityDetectorAlarmReceiver: Receiving activity detection events");
                ActivityDetectionService.handleRecognitionResult(context, ActivityRecognitionResult.extractResult(intent));
            }
        }
    }
}
