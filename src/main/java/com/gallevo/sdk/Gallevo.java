/*
 * Static entry point of the SDK: each call fetches the GallevoCore singleton and either forwards
 * to it or works on its drive session manager. Setup, teardown, detection mode, drive start and
 * stop, mock accidents and wipe-out are passed to static GallevoCore methods with the caller's
 * callback. Session and debug-report calls check that the core exists, reports setup and has a
 * session manager, then answer with a GallevoOperationResult. Most methods are static
 * synchronized, so they lock on the Gallevo class and run one at a time; the validation,
 * setup-check, version and device-support queries take no lock.
 */
package com.gallevo.sdk;

import android.annotation.TargetApi;
import android.content.Context;

import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.debug.DebugReporter;
import com.gallevo.sdk.session.DriveSessionManager;
import com.gallevo.sdk.support.AccidentSupport;
import com.gallevo.sdk.support.EventSupportChecker;
import com.gallevo.sdk.utilities.Clock;
import com.gallevo.sdk.utilities.InputValidator;
import com.gallevo.sdk.utilities.Logger;

import java.util.Map;

@TargetApi(14)
public abstract class Gallevo {
    public static synchronized void setup(Context context, GallevoConfiguration gallevoConfiguration, Class<? extends GallevoBroadcastReceiver> gallevoBroadcastReceiverClass, Class<? extends GallevoNotificationProvider> notificationProviderClass, GallevoOperationCallback gallevoOperationCallback) {
        GallevoCore.setup(context, gallevoConfiguration, gallevoBroadcastReceiverClass, notificationProviderClass, gallevoOperationCallback, true);
    }

    public static synchronized void teardown(GallevoOperationCallback gallevoOperationCallback) {
        GallevoCore.teardown(gallevoOperationCallback);
    }

    public static synchronized void setGallevoDriveDetectionMode(GallevoDriveDetectionMode mode, GallevoOperationCallback gallevoOperationCallback) {
        GallevoCore.setDriveDetectionMode(mode, gallevoOperationCallback);
    }

    public static synchronized void startDrive(String driveId, GallevoOperationCallback callback) {
        GallevoCore.startDrive(driveId, callback);
    }

    public static synchronized void stopDrive(String driveId, GallevoOperationCallback callback) {
        GallevoCore.stopDrive(driveId, callback);
    }

    /**
     * Checks run in order: missing core, core not set up or without a session manager, null or
     * empty id, then disallowed characters. The first failure becomes an error result that is also
     * logged, and no session id is stored.
     */
    public static synchronized GallevoOperationResult startSession(String sessionId) {
        GallevoOperationResult result;
        GallevoCore core = GallevoCore.getInstance();
        if (core == null) {
            result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call startSession before setup.");
            InputValidator.logError(result);
        } else {
            DriveSessionManager driveSessionManager = core.driveSessionManager;
            if (!core.isSetup() || driveSessionManager == null) {
                result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call startSession before setup.");
                InputValidator.logError(result);
            } else if (sessionId == null || "".equals(sessionId)) {
                result = GallevoOperationResult.createError(GallevoErrorCode.INVALID_SESSION_ID, "Session id cannot be null or empty.");
                InputValidator.logError(result);
            } else if (!InputValidator.isValidInputParameter(sessionId)) {
                result = GallevoOperationResult.createError(GallevoErrorCode.INVALID_SESSION_ID, "Not a valid session id. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in session id.");
                InputValidator.logError(result);
            } else {
                // Session ids are capped at 64 characters.
                String newSessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
                // The log and the manager both get the shortened id; e.g. a 100-character id is
                // stored as its first 64 characters, a 10-character one unchanged.
                Logger.debug("Starting session with id : " + newSessionId);
                driveSessionManager.setSessionId(newSessionId);
                result = GallevoOperationResult.createSuccess();
            }
        }
        return result;
    }

    /**
     * Stopping means setting the manager's session id to null; the same setup checks as
     * startSession apply, and no check is made that a session is active.
     */
    public static synchronized GallevoOperationResult stopSession() {
        GallevoOperationResult result;
        GallevoCore core = GallevoCore.getInstance();
        if (core == null) {
            result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call stopSession before setup.");
            InputValidator.logError(result);
        } else {
            DriveSessionManager driveSessionManager = core.driveSessionManager;
            if (!core.isSetup() || driveSessionManager == null) {
                result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call stopSession before setup.");
                InputValidator.logError(result);
            } else {
                Logger.debug("Stopping session");
                driveSessionManager.setSessionId(null);
                result = GallevoOperationResult.createSuccess();
            }
        }
        return result;
    }

    public static boolean isValidInputParameter(String parameter) {
        return InputValidator.isValidInputParameter(parameter);
    }

    /**
     * True only when the singleton exists and reports itself set up; unlike the synchronized
     * methods, this read takes no lock.
     */
    public static boolean isSDKSetup() {
        GallevoCore core = GallevoCore.getInstance();
        return core != null && core.isSetup();
    }

    public static synchronized void triggerMockAccident(Context context, GallevoAccidentConfidence confidence, GallevoOperationCallback callback) {
        GallevoCore.triggerMockAccident(confidence, callback);
    }

    public static String getBuildVersion() {
        return "android-5.0.0";
    }

    /**
     * Both support queries pass on the application context, not the context they were given.
     */
    public static boolean isAccidentDetectionSupported(Context context) {
        return AccidentSupport.isSupported(context.getApplicationContext());
    }

    public static Map<GallevoEventType, Boolean> getEventSupportForDevice(Context applicationContext) {
        return EventSupportChecker.getEventSupport(applicationContext.getApplicationContext());
    }

    /**
     * With a private constructor and only static members, Gallevo is never instantiated or
     * subclassed from outside.
     */
    private Gallevo() {
    }

    /**
     * Unlike the session calls, setup errors here are returned without being logged. The timestamp
     * taken before the checks goes to the session manager's debug-report request, then the upload
     * runs with the core's context and executor service.
     */
    public static synchronized GallevoOperationResult uploadAllDebugDataAndLogs() {
        GallevoOperationResult result;
        GallevoCore core = GallevoCore.getInstance();
        if (core == null) {
            result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call send debug report before setup.");
        } else {
            Logger.debug("GallevoImpl: sendDebugReport");
            Long start = Long.valueOf(Clock.getTimestamp());
            DriveSessionManager driveSessionManager = core.driveSessionManager;
            if (!core.isSetup() || driveSessionManager == null) {
                result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call send debug report before setup.");
            } else {
                driveSessionManager.requestDebugReport(start);
                DebugReporter.uploadDebugData(core.context, core.executorService);
                result = GallevoOperationResult.createSuccess();
            }
        }
        return result;
    }

    public static synchronized void wipeOut(Context context, GallevoOperationCallback callback) {
        GallevoCore.wipeOut(context, callback);
    }

    /**
     * Returns null when setup has never created the core; otherwise the core decides what it
     * reports.
     */
    public static synchronized ActiveDriveInfo getActiveDriveInfo() {
        GallevoCore core = GallevoCore.getInstance();
        return core == null ? null : core.getActiveDriveInfo();
    }

    public static synchronized GallevoState getGallevoState() {
        GallevoCore core = GallevoCore.getInstance();
        return core == null ? null : core.getGallevoState();
    }
}
