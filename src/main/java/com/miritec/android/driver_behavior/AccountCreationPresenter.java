/*
 * Adapts the drive-detection SDK to DriverBehavior.SdkInterface for one user. start sets the SDK
 * up with the key, the user id and a detection mode chosen from the listener's low-battery check.
 * The other calls map onto the SDK's setup state, feedback and mode calls. Each asynchronous SDK
 * result is logged through the listener with its operation's name, and drive reports arrive
 * through the receiver class passed to setup rather than through this object.
 */
package com.miritec.android.driver_behavior;

import android.content.Context;
import android.os.Bundle;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.feedback.GallevoFeedback;

/**
 * The app's SdkInterface over the Gallevo drive-detection SDK, for one user id. Drives and
 * accidents come back through Life360GalleVoReceiver.
 */
public class AccountCreationPresenter implements DriverBehavior.SdkInterface {
    private static final String APPLICATION_KEY = "YOUR_GALLEVO_APPLICATION_KEY";

    private final Context context;
    private final String userId;
    private final DriverBehavior.SdkListener listener;

    private AccountCreationPresenter(Context context, String userId, DriverBehavior.SdkListener listener) {
        // Keeping the application context lets this object outlive the screen that created it
        // without holding that screen.
        this.context = context.getApplicationContext();
        this.userId = userId;
        this.listener = listener;
    }

    public static DriverBehavior.SdkInterface createSdkInterface(Context context, String userId, DriverBehavior.SdkListener listener) {
        return new AccountCreationPresenter(context, userId, listener);
    }

    /** Sets the SDK up unless it already is; detection stays off while the battery is low. */
    @Override
    public void start() {
        // Calling start again while the SDK is set up changes nothing, not even the detection
        // mode; setLowBattery changes the mode later.
        if (!Gallevo.isSDKSetup()) {
            // With low battery, automatic detection starts off; otherwise it starts on.
            GallevoDriveDetectionMode mode = listener.shouldDisableForLowBattery(context)
                    ? GallevoDriveDetectionMode.AUTO_OFF : GallevoDriveDetectionMode.AUTO_ON;
            Gallevo.setup(context, new GallevoConfiguration(APPLICATION_KEY, userId, mode), Life360GalleVoReceiver.class, null,
                    logCallback("setup"));
        }
    }

    @Override
    public void stop() {
        // Teardown is requested even when the SDK is not set up; the callback only logs the
        // result.
        Gallevo.teardown(logCallback("teardown"));
    }

    @Override
    public boolean isRunning() {
        // Running means the SDK is set up, whichever detection mode it is in.
        return Gallevo.isSDKSetup();
    }

    /** Supported when the device can detect any driving event. */
    @Override
    public boolean isDeviceSupported() {
        // Returns true if any value in the SDK's support map is true. An empty map, or one holding
        // only false, means the device is unsupported.
        return Gallevo.getEventSupportForDevice(context).containsValue(true);
    }

    @Override
    public void handleStateEvent(Bundle bundle) {
        // State events are only logged here and go no further.
        listener.onLog(context, "SDK state event " + bundle);
    }

    @Override
    public void sendCrashFeedback(boolean isCrash, String tripId, String feedback) {
        // The user's feedback text goes only into the log line.
        listener.onLog(context, "Crash feedback for " + tripId + ": " + isCrash + " " + feedback);
        // The time passed is milliseconds times 1000, so 1,700,000,000,000 ms becomes
        // 1,700,000,000,000,000, which is microseconds.
        GallevoFeedback.addEventOccurrence(tripId, System.currentTimeMillis() * 1000, GallevoEventType.COLLISION, isCrash);
    }

    @Override
    public void setUserMode(String tripId, DriverBehavior.UserMode userMode) {
        // Any mode other than PASSENGER, including null, is reported as the driver.
        GallevoFeedback.addDriveCategory(tripId, userMode == DriverBehavior.UserMode.PASSENGER
                ? GallevoFeedback.DriveCategory.CAR_PASSENGER : GallevoFeedback.DriveCategory.CAR_DRIVER);
    }

    @Override
    public void setLowBattery(boolean lowBattery) {
        Gallevo.setGallevoDriveDetectionMode(lowBattery ? GallevoDriveDetectionMode.AUTO_OFF : GallevoDriveDetectionMode.AUTO_ON,
                logCallback("detection mode"));
    }

    @Override
    public void uploadDebugLogs() {
        // The upload call's return value is only written to the log.
        listener.onLog(context, "Debug upload: " + Gallevo.uploadAllDebugDataAndLogs());
    }

    /**
     * Wraps an SDK callback that passes the operation's name and the result to the listener's
     * onLog, for example "SDK setup: <result>".
     */
    private GallevoOperationCallback logCallback(final String operation) {
        return new GallevoOperationCallback() {
            @Override
            public void onCompletion(GallevoOperationResult result) {
                listener.onLog(context, "SDK " + operation + ": " + result);
            }
        };
    }
}
