/*
 * Receiver for the alarm that ActivityDetectionService sets in scheduleUpload. When it fires, it
 * starts a service intent whose action ends with ACTION_SEND_ACTIVITY_DETECTION.
 */
package com.miritec.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.shared.utils.Logger;

public class ActivityDetectionUploadScheduler  extends BroadcastReceiver {

    private final String logTag = "ActivityDetectionUploadScheduler";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(logTag, "Firing alarm. Sending activities...");
        Intent sendIntent = new Intent(
                context.getPackageName() + ".CustomIntent.ACTION_SEND_ACTIVITY_DETECTION");
        // setPackage restricts resolution of the implicit intent to this app's own package.
        sendIntent.setPackage(context.getPackageName());
        context.startService(sendIntent);
    }
}
