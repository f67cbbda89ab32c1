/*
 * Base receiver that apps extend to get SDK events: the final onReceive classifies each incoming
 * Intent with BroadcastIntents and calls one abstract callback with the payload it reads. Most
 * payloads come from the "data" extra as a Parcelable or boolean, while drive end and drive
 * analyzed payloads are filled by BroadcastIntents.readDriveInfo. A callback runs only when its
 * payload could be read, so an intent with a missing or unreadable payload produces no callback
 * and no log line.
 */
package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.BroadcastIntents;
import com.gallevo.sdk.utilities.Logger;

public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {
    /**
     * onReceive is final, so subclasses cannot change the dispatch and can only react through the
     * callbacks.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent is ignored. Drive start, end and analyzed are tested as one if-else chain;
        // when none match, the resume test and the accident, permissions and settings chain are
        // evaluated separately, so an intent passing the resume test is still checked against the
        // accident chain.
        if (intent != null) {
            if (BroadcastIntents.isDriveStartIntent(intent)) {
                DriveStartInfo driveStartInfo = null;
                if (BroadcastIntents.isDriveStartIntent(intent)) {
                    driveStartInfo = (DriveStartInfo) intent.getParcelableExtra("data");
                }
                if (driveStartInfo != null) {
                    Logger.debug("Invoking onDriveStart");
                    onDriveStart(context, driveStartInfo);
                }
            } else if (BroadcastIntents.isDriveEndIntent(intent)) {
                // A fresh EstimatedDriveInfo is filled in place, and onDriveEnd runs only when
                // readDriveInfo returns true.
                EstimatedDriveInfo driveInfo = new EstimatedDriveInfo();
                if (BroadcastIntents.readDriveInfo(intent, driveInfo)) {
                    Logger.debug("Invoking onDriveEnd for driveId: " + driveInfo.driveId);
                    // onDriveEnd always sees a gallevoScore of -1, whatever value was read.
                    driveInfo.score.gallevoScore = -1;
                    onDriveEnd(context, driveInfo);
                }
            } else if (BroadcastIntents.isDriveAnalyzedIntent(intent)) {
                // Analyzed drives follow the same pattern, but the score that was read is passed
                // on unchanged.
                AnalyzedDriveInfo driveInfo2 = new AnalyzedDriveInfo();
                if (BroadcastIntents.readDriveInfo(intent, driveInfo2)) {
                    Logger.debug("Invoking onDriveAnalyzed for driveId: " + driveInfo2.driveId);
                    onDriveAnalyzed(context, driveInfo2);
                }
            } else {
                if (BroadcastIntents.isDriveResumeIntent(intent)) {
                    DriveResumeInfo driveResumeInfo = null;
                    if (BroadcastIntents.isDriveResumeIntent(intent)) {
                        driveResumeInfo = (DriveResumeInfo) intent.getParcelableExtra("data");
                    }
                    if (driveResumeInfo != null) {
                        Logger.debug("Invoking onDriveResume");
                        onDriveResume(context, driveResumeInfo);
                    }
                }
                if (BroadcastIntents.isAccidentIntent(intent)) {
                    AccidentInfo accidentInfo = null;
                    if (BroadcastIntents.isAccidentIntent(intent)) {
                        accidentInfo = (AccidentInfo) intent.getParcelableExtra("data");
                    }
                    if (accidentInfo != null) {
                        Logger.debug("Invoking onAccident");
                        onAccident(context, accidentInfo);
                    }
                } else if (BroadcastIntents.isLocationPermissionsIntent(intent)) {
                    Boolean locationPermissionsEnabled = null;
                    // Requiring hasExtra keeps a missing extra from turning into the default
                    // false; without the extra no callback runs.
                    if (BroadcastIntents.isLocationPermissionsIntent(intent) && intent.hasExtra("data")) {
                        locationPermissionsEnabled = Boolean.valueOf(intent.getBooleanExtra("data", false));
                    }
                    if (locationPermissionsEnabled != null) {
                        Logger.debug("Invoking onLocationPermissionsChange(%s)", locationPermissionsEnabled.toString());
                        onLocationPermissionsChange(context, locationPermissionsEnabled.booleanValue());
                    }
                } else if (BroadcastIntents.isLocationSettingsIntent(intent)) {
                    GallevoLocationSettingsResult locationSettingsResult = null;
                    // Settings results are delivered only when the extra is present and non-null,
                    // and the log shows only isSuccess().
                    if (BroadcastIntents.isLocationSettingsIntent(intent) && intent.hasExtra("data")) {
                        locationSettingsResult = (GallevoLocationSettingsResult) intent.getParcelableExtra("data");
                    }
                    if (locationSettingsResult != null) {
                        Logger.debug("Invoking onLocationSettingsChange(%s)", Boolean.valueOf(locationSettingsResult.isSuccess()));
                        onLocationSettingsChange(context, locationSettingsResult);
                    }
                }
            }
        }
    }

    /**
     * Subclasses implement these callbacks; each receives the broadcast's Context and the parsed
     * payload.
     */
    public abstract void onDriveStart(Context context, DriveStartInfo driveStartInfo);

    public abstract void onDriveResume(Context context, DriveResumeInfo driveResumeInfo);

    public abstract void onDriveEnd(Context context, EstimatedDriveInfo estimatedDriveInfo);

    public abstract void onDriveAnalyzed(Context context, AnalyzedDriveInfo analyzedDriveInfo);

    public abstract void onAccident(Context context, AccidentInfo accidentInfo);

    public abstract void onLocationPermissionsChange(Context context, boolean locationPermissionsEnabled);

    public abstract void onLocationSettingsChange(Context context, GallevoLocationSettingsResult gallevoLocationSettingsResult);
}
