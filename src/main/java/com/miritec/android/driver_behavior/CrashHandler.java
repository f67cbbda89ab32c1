/*
 * Turns crash reports into a notification that opens the crash feedback screen for the trip. A
 * confirmed crash and a possible false positive differ only in the analytics event and the isCrash
 * flag given to the screen. Both share one notification id and one PendingIntent request code.
 */
package com.miritec.android.driver_behavior;

import android.app.PendingIntent;
import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.android.driver_behavior.crash_feedback.CrashFeedbackArgs;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.NotificationBuilder;

/**
 * What the app does about a crash the SDK reports: it asks the user, through a notification that
 * opens the crash feedback screen, whether the crash happened and what happened.
 */
public final class CrashHandler {
    /**
     * Shared by both paths as the notification id and as the PendingIntent request code, so a
     * later crash notification takes the place of an earlier one.
     */
    private static final int NOTIFICATION_ID = 6000;

    private CrashHandler() {
    }

    /** A crash that counts as real; isMock marks one sent for testing. */
    public static void onCrashDetected(Context context, DriverBehavior.CrashEvent event, boolean isMock) {
        // isMock only reaches analytics; a mock crash gets the same notification as a real one.
        Analytics.track("crash-handled", "trip_id", event.tripId, "mock", isMock);
        askForFeedback(context, event, true);
    }

    /** A crash of low confidence that may not have happened. */
    public static void onPossibleFalsePositive(Context context, DriverBehavior.CrashEvent event, boolean isMock) {
        Analytics.track("crash-possible-false-positive", "trip_id", event.tripId, "mock", isMock);
        askForFeedback(context, event, false);
    }

    private static void askForFeedback(Context context, DriverBehavior.CrashEvent event, boolean isCrash) {
        // With the same request code and a matching intent, FLAG_UPDATE_CURRENT replaces the
        // extras of the existing PendingIntent. An older notification would then open the latest
        // trip.
        PendingIntent intent = PendingIntent.getActivity(context, NOTIFICATION_ID,
                CrashFeedbackArgs.createIntent(context, event.tripId, isCrash), PendingIntent.FLAG_UPDATE_CURRENT);
        new NotificationBuilder(context)
                .setTag("crash")
                .setId(NOTIFICATION_ID)
                .setContentIntent(intent)
                .setText(context.getString(R.string.crash_feedback_prompt))
                .show();
    }
}
