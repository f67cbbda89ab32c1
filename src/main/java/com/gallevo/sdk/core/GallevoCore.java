// Plain stand-in for the drive-detection SDK's sensor engine (a device engine, not rebuilt):
// it records drives only between startDrive and stopDrive (each ended one goes into the SDK's
// store as a trip and its summary) and analyses nothing from sensors.
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoState;
import com.gallevo.sdk.c.DatabaseHelper;
import com.gallevo.sdk.c.SettingsStore;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.session.DriveSessionManager;
import com.gallevo.sdk.thrift.ZDRInsurancePeriod;
import com.gallevo.sdk.utilities.BroadcastIntents;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.InputValidator;
import com.gallevo.sdk.utilities.Logger;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK while it is set up: its configuration, the app's receiver, the detection mode and the
 * drive being recorded. Drives are recorded between startDrive and stopDrive; the receiver hears
 * of each start, end and analysis (of what was recorded: the times, no sensor events) and of
 * accidents. Callers synchronize on Gallevo.
 */
public class GallevoCore {
    /**
     * Read by every static method without locking; volatile makes a new instance, or the null set
     * by teardown, visible to other threads at once.
     */
    private static volatile GallevoCore instance;

    public final Context context;
    /**
     * One thread runs posted tasks in order. shutdownNow in setup or teardown drops queued tasks
     * and interrupts a running one, and isSetup then turns false.
     */
    public final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Source of the session id stamped on a drive at startDrive; each instance gets a new manager,
     * while setup carries the active drive, with its old session id, over.
     */
    public DriveSessionManager driveSessionManager = new DriveSessionManager();
    private final GallevoConfiguration configuration;
    private final Class<? extends GallevoBroadcastReceiver> receiverClass;
    /**
     * Starts as the configuration's mode; setDriveDetectionMode changes only this field, and a
     * later setup resets it from the new configuration.
     */
    private GallevoDriveDetectionMode mode;
    private ActiveDriveInfo activeDrive;
    private ZDRInsurancePeriod insurancePeriod;

    private GallevoCore(Context context, GallevoConfiguration configuration, Class<? extends GallevoBroadcastReceiver> receiverClass) {
        this.context = context;
        this.configuration = configuration;
        this.receiverClass = receiverClass;
        this.mode = configuration.driveDetectionMode;
    }

    public static GallevoCore getInstance() {
        return instance;
    }

    /**
     * An instance replaced by setup or torn down reports false here, while getInstance already
     * returns the new one or null.
     */
    public boolean isSetup() {
        return !executorService.isShutdown();
    }

    /** Sets the SDK up, or takes the new configuration if it already is. */
    public static void setup(Context context, GallevoConfiguration configuration, Class<? extends GallevoBroadcastReceiver> receiverClass,
                             Class<? extends GallevoNotificationProvider> notificationProviderClass, GallevoOperationCallback callback,
                             boolean fromApp) {
        // Any failed check reports INVALID_CONFIGURATION and leaves the current instance, its
        // executor and its drive untouched.
        if (configuration == null || configuration.applicationKey == null || configuration.applicationKey.isEmpty()
                || !InputValidator.isValidInputParameter(configuration.driverId) || receiverClass == null) {
            complete(callback, GallevoOperationResult.createError(GallevoErrorCode.INVALID_CONFIGURATION, "Invalid configuration."));
            return;
        }
        if (instance != null) {
            instance.executorService.shutdownNow();
        }
        // The active drive and insurance period carry over to the new instance, so a drive started
        // before setup is called again can still be stopped; the mode does not carry over.
        GallevoCore previous = instance;
        instance = new GallevoCore(context.getApplicationContext(), configuration, receiverClass);
        if (previous != null) {
            instance.activeDrive = previous.activeDrive;
            instance.insurancePeriod = previous.insurancePeriod;
        }
        // Saved through SettingsStore so the key outlives the process; success is reported only
        // after this.
        SettingsStore.getInstance(context).saveApplicationKey(configuration.applicationKey);
        Logger.debug("Setup for driver %s, mode %s", configuration.driverId, configuration.driveDetectionMode);
        complete(callback, GallevoOperationResult.createSuccess());
    }

    /** Stops recording; a drive in progress is dropped. */
    public static void teardown(GallevoOperationCallback callback) {
        GallevoCore core = instance;
        // A drive in progress sends no end or analysis broadcast and stores no trip.
        if (core != null) {
            // No caller finds the instance once its executor refuses work.
            instance = null;
            core.executorService.shutdownNow();
            Logger.debug("Teardown");
        }
        // Success even when nothing was set up, so a second teardown also succeeds.
        complete(callback, GallevoOperationResult.createSuccess());
    }

    /** Tears the SDK down; it keeps no data beyond its setup. */
    public static void wipeOut(Context context, GallevoOperationCallback callback) {
        teardown(callback);
    }

    public static void setDriveDetectionMode(GallevoDriveDetectionMode mode, GallevoOperationCallback callback) {
        if (instance == null) {
            complete(callback, notSetup());
            return;
        }
        // Visible in getGallevoState at once; a drive in progress is not affected.
        instance.mode = mode;
        complete(callback, GallevoOperationResult.createSuccess());
    }

    public static void startDrive(String driveId, GallevoOperationCallback callback) {
        // instance is read once, so the checks and the update all see the same object even if it
        // is swapped meanwhile. The checks run in order: not set up, bad id, drive in progress.
        GallevoCore core = instance;
        if (core == null) {
            complete(callback, notSetup());
        } else if (!InputValidator.isValidInputParameter(driveId)) {
            complete(callback, GallevoOperationResult.createError(GallevoErrorCode.INVALID_DRIVE_ID, "Not a valid drive id."));
        } else if (core.activeDrive != null) {
            complete(callback, GallevoOperationResult.createError(GallevoErrorCode.DRIVE_IN_PROGRESS, "A drive is in progress."));
        } else {
            // Start time and session id are fixed here; stopDrive copies them, so the start
            // broadcast and the later DriveInfo agree.
            core.activeDrive = new ActiveDriveInfo(driveId, Clock.getTimestamp(), core.driveSessionManager.getSessionId());
            BroadcastIntents.send(core.context, core.receiverClass, BroadcastIntents.ACTION_DRIVE_START,
                    new DriveStartInfo(driveId, core.activeDrive.startTimeMillis, core.activeDrive.sessionId));
            complete(callback, GallevoOperationResult.createSuccess());
        }
    }

    /** Ends the drive: the receiver hears of its end, then of its analysis. */
    public static void stopDrive(String driveId, GallevoOperationCallback callback) {
        GallevoCore core = instance;
        if (core == null) {
            complete(callback, notSetup());
        } else if (core.activeDrive == null || !core.activeDrive.driveId.equals(driveId)) {
            complete(callback, GallevoOperationResult.createError(GallevoErrorCode.NO_ACTIVE_DRIVE, "No drive with this id in progress."));
        } else {
            DriveInfo drive = new DriveInfo();
            drive.driveId = driveId;
            drive.trackingId = driveId;
            drive.sessionId = core.activeDrive.sessionId;
            drive.startTimeMillis = core.activeDrive.startTimeMillis;
            drive.endTimeMillis = Clock.getTimestamp();
            drive.driveType = GallevoDriveType.DRIVE;
            // Cleared before the store writes and broadcasts, so from here on a new startDrive is
            // accepted.
            core.activeDrive = null;
            // Written to the shared DatabaseHelper, where DataCleaner's retention rules apply to
            // them later.
            DatabaseHelper.getInstance().insert(new Trip(drive.startTimeMillis, drive.endTimeMillis, true));
            DatabaseHelper.getInstance().insert(new TripSummary(drive.endTimeMillis, driveId, drive.distanceMeters));
            BroadcastIntents.send(core.context, core.receiverClass, BroadcastIntents.ACTION_DRIVE_END, drive);
            BroadcastIntents.send(core.context, core.receiverClass, BroadcastIntents.ACTION_DRIVE_ANALYZED, drive);
            complete(callback, GallevoOperationResult.createSuccess());
        }
    }

    /** Reports a made-up accident to the receiver, for testing the app's crash handling. */
    public static void triggerMockAccident(GallevoAccidentConfidence confidence, GallevoOperationCallback callback) {
        GallevoCore core = instance;
        if (core == null) {
            complete(callback, notSetup());
            return;
        }
        AccidentInfo accident = new AccidentInfo();
        accident.accidentId = UUID.randomUUID().toString();
        // driveId is null when no drive is active; location is never set here, so it is parcelled
        // as null.
        accident.driveId = core.activeDrive != null ? core.activeDrive.driveId : null;
        accident.timestampMillis = Clock.getTimestamp();
        accident.confidence = confidence;
        BroadcastIntents.send(core.context, core.receiverClass, BroadcastIntents.ACTION_ACCIDENT, accident);
        complete(callback, GallevoOperationResult.createSuccess());
    }

    /** Starts an insurance period that is not tied to a drive. */
    public static void startPeriod(ZDRInsurancePeriod period, GallevoOperationCallback callback) {
        if (instance == null) {
            complete(callback, notSetup());
            return;
        }
        // Replaces any period already running; an active drive keeps going.
        instance.insurancePeriod = period;
        complete(callback, GallevoOperationResult.createSuccess());
    }

    /** Starts the period and a drive under it. */
    public static void startDriveWithPeriod(String driveId, ZDRInsurancePeriod period, GallevoOperationCallback callback) {
        // The period is set before startDrive's checks, so it stays set even when startDrive
        // reports an error.
        if (instance != null) {
            instance.insurancePeriod = period;
        }
        startDrive(driveId, callback);
    }

    /** Ends the insurance period and the drive under it, if any. */
    public static void stopPeriod(GallevoOperationCallback callback) {
        GallevoCore core = instance;
        if (core == null) {
            complete(callback, notSetup());
            return;
        }
        // Cleared first. When a drive is active, stopDrive's result becomes this call's result,
        // and its id check passes because the id comes from that drive.
        core.insurancePeriod = null;
        if (core.activeDrive != null) {
            stopDrive(core.activeDrive.driveId, callback);
        } else {
            complete(callback, GallevoOperationResult.createSuccess());
        }
    }

    public ActiveDriveInfo getActiveDriveInfo() {
        return activeDrive;
    }

    public GallevoState getGallevoState() {
        // A fresh snapshot per call; later changes leave a returned state as it was.
        return new GallevoState(mode, activeDrive != null, insurancePeriod);
    }

    /** Runs the task on the SDK's executor. */
    public static void post(Runnable task) {
        GallevoCore core = instance;
        // When not set up, the task is dropped without any error.
        if (core != null) {
            core.executorService.execute(task);
        }
    }

    private static GallevoOperationResult notSetup() {
        return GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "The SDK is not set up.");
    }

    private static void complete(GallevoOperationCallback callback, GallevoOperationResult result) {
        // Errors are logged even when no callback is given; the callback runs on the calling
        // thread before the SDK method returns.
        if (!result.isSuccess()) {
            InputValidator.logError(result);
        }
        if (callback != null) {
            callback.onCompletion(result);
        }
    }
}
