/*
 * Turns drive-lifecycle callbacks from the GallevoBroadcastReceiver parent into app actions. Drive
 * start, analysis and accident events are each forwarded to DriveReportSender. Drive end first
 * lets LocationController react, then notifies listeners, and sends a report only when a feature
 * flag allows it. Location permission, settings and resume callbacks cause no app action beyond
 * logging. Each forwarded call receives the application context rather than the receiver's
 * context.
 */
package com.miritec.android.driver_behavior;

import android.content.Context;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.LocationController;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.DebugLog;
import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoLocationSettingsResult;

public class Life360GalleVoReceiver extends GallevoBroadcastReceiver {

    @Override
    public void onLocationPermissionsChange(Context context, boolean hasPermissionsToRunInBackground) {
    }

    @Override
    public void onLocationSettingsChange(Context context, GallevoLocationSettingsResult gallevoLocationSettingsResult) {
        gallevoLocationSettingsResult.isSuccess();
    }

    @Override
    public void onDriveStart(Context context, DriveStartInfo driveStartInfo) {
        DebugLog.log("Life360ZenDriveIntentService","onDriveStart");

        // The start report is sent before the drive-start notification. Both calls get the
        // application context, which outlives this single receiver callback.
        DriveReportSender.sendDriveStart(context.getApplicationContext(), driveStartInfo);

        IntentFactory.notifyDriveStart(context.getApplicationContext());
    }

    @Override
    public void onDriveResume(Context context, DriveResumeInfo driveResumeInfo) {
        DebugLog.log("Life360ZenDriveIntentService","onDriveResume");
    }

    @Override
    public void onDriveEnd(Context context, EstimatedDriveInfo estimatedDriveInfo) {
        DebugLog.log("Life360ZenDriveIntentService","onDriveEnd");
        // LocationController handles the end of the drive before listeners are notified and before
        // the report decision below.
        LocationController.handleDriveEnd(context.getApplicationContext());

        IntentFactory.notifyDriveEnd(context.getApplicationContext());

        // The end report is skipped when dvbSkipDriveEndReport is enabled for at least one circle.
        // When no circle has that flag, the estimated drive info is sent.
        if (!Features.isEnabledForAnyCircle(context.getApplicationContext(), "dvbSkipDriveEndReport")) {
            DriveReportSender.sendDriveEnd(context.getApplicationContext(),estimatedDriveInfo);
        }
    }

    @Override
    public void onDriveAnalyzed(Context context, AnalyzedDriveInfo analyzedDriveInfo) {
        DebugLog.log("Life360ZenDriveIntentService","onDriveAnalyzed");
        // Unlike drive end, analyzed drives are reported with no feature-flag check.
        DriveReportSender.sendDriveAnalyzed(context.getApplicationContext(), analyzedDriveInfo);
    }

    @Override
    public void onAccident(Context context, AccidentInfo accidentInfo) {
        DebugLog.log("Life360ZenDriveIntentService","onAccident");
        DriveReportSender.sendAccident(context.getApplicationContext(), accidentInfo);
    }
}
