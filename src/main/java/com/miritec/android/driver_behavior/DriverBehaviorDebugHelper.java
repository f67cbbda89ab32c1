/*
 * Triggers crash handling by hand for debugging. One path asks the SDK to raise a mock accident.
 * The other two hand CrashHandler a made-up CrashEvent, so its screens show without a real crash.
 */
package com.miritec.android.driver_behavior;

import android.content.Context;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoAccidentConfidence;

/**
 * Debug actions on drive detection: a mock crash through the SDK, and the crash feedback screens
 * shown for a made-up crash.
 */
public final class DriverBehaviorDebugHelper {

    private DriverBehaviorDebugHelper() {
    }

    /** Has the SDK report a high-confidence mock crash, as a real one would be reported. */
    public static void sendMockCrashEvent(Context context) {
        Gallevo.triggerMockAccident(context, GallevoAccidentConfidence.HIGH, null);
    }

    /** The screen that lets the user cancel the response to a detected crash. */
    public static void showCrashCancellationScreen(Context context) {
        // Confidence 1 marks the crash as certain, unlike the 0.5 given for the question screen.
        CrashHandler.onCrashDetected(context, mockCrash(1), true);
    }

    /** The screen that asks whether a possible crash happened. */
    public static void showCrashQuestionScreen(Context context) {
        CrashHandler.onPossibleFalsePositive(context, mockCrash(0.5), true);
    }

    private static DriverBehavior.CrashEvent mockCrash(double confidence) {
        DriverBehavior.CrashEvent event = new DriverBehavior.CrashEvent();
        event.type = DriverBehavior.EventType.CRASH;
        event.tripId = "mock";
        // The millisecond clock divided by 1000 gives whole seconds, so 5250 ms becomes 5.
        event.timestamp = System.currentTimeMillis() / 1000;
        event.confidence = confidence;
        return event;
    }
}
