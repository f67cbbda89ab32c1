/*
 * Sends and recognises the SDK's callback broadcasts. send builds an explicit intent aimed at one
 * receiver class, with the payload under one extra. The is...Intent checks compare an intent's
 * action with the matching constant. readDriveInfo unpacks a drive from that extra into an object
 * the caller supplies.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.gallevo.sdk.DriveInfo;

/**
 * The intents the SDK sends to the app's GallevoBroadcastReceiver: one action per callback, the
 * payload under "data".
 */
public final class BroadcastIntents {
    public static final String ACTION_DRIVE_START = "com.gallevo.sdk.DRIVE_START";
    public static final String ACTION_DRIVE_RESUME = "com.gallevo.sdk.DRIVE_RESUME";
    public static final String ACTION_DRIVE_END = "com.gallevo.sdk.DRIVE_END";
    public static final String ACTION_DRIVE_ANALYZED = "com.gallevo.sdk.DRIVE_ANALYZED";
    public static final String ACTION_ACCIDENT = "com.gallevo.sdk.ACCIDENT";
    public static final String ACTION_LOCATION_PERMISSIONS = "com.gallevo.sdk.LOCATION_PERMISSIONS";
    public static final String ACTION_LOCATION_SETTINGS = "com.gallevo.sdk.LOCATION_SETTINGS";

    private BroadcastIntents() {
    }

    /** Sends the payload to the receiver class with the action. */
    public static void send(Context context, Class<?> receiverClass, String action, Parcelable data) {
        // setClass makes the broadcast explicit, so only the receiverClass component in the
        // context's package receives it.
        context.sendBroadcast(new Intent(action).setClass(context, receiverClass).putExtra("data", data));
    }

    public static boolean isDriveStartIntent(Intent intent) {
        // The constant is the receiver of equals, so an intent without an action gives false
        // instead of throwing; the other checks work the same way.
        return ACTION_DRIVE_START.equals(intent.getAction());
    }

    public static boolean isDriveResumeIntent(Intent intent) {
        return ACTION_DRIVE_RESUME.equals(intent.getAction());
    }

    public static boolean isDriveEndIntent(Intent intent) {
        return ACTION_DRIVE_END.equals(intent.getAction());
    }

    public static boolean isDriveAnalyzedIntent(Intent intent) {
        return ACTION_DRIVE_ANALYZED.equals(intent.getAction());
    }

    public static boolean isAccidentIntent(Intent intent) {
        return ACTION_ACCIDENT.equals(intent.getAction());
    }

    public static boolean isLocationPermissionsIntent(Intent intent) {
        return ACTION_LOCATION_PERMISSIONS.equals(intent.getAction());
    }

    public static boolean isLocationSettingsIntent(Intent intent) {
        return ACTION_LOCATION_SETTINGS.equals(intent.getAction());
    }

    /** Copies the intent's drive into target; false when it carries none. */
    public static boolean readDriveInfo(Intent intent, DriveInfo target) {
        // Reads the Parcelable back as a DriveInfo; an intent without the extra yields null.
        DriveInfo source = intent.getParcelableExtra("data");
        if (source == null) {
            return false;
        }
        // Fields are copied one by one into the caller's object, so one DriveInfo can be reused.
        // Object-typed fields are assigned, not cloned, so target and source share them.
        target.driveId = source.driveId;
        target.startTimeMillis = source.startTimeMillis;
        target.endTimeMillis = source.endTimeMillis;
        target.driveType = source.driveType;
        target.userMode = source.userMode;
        target.distanceMeters = source.distanceMeters;
        target.averageSpeed = source.averageSpeed;
        target.maxSpeed = source.maxSpeed;
        target.trackingId = source.trackingId;
        target.sessionId = source.sessionId;
        target.waypoints = source.waypoints;
        target.events = source.events;
        target.score = source.score;
        return true;
    }
}
