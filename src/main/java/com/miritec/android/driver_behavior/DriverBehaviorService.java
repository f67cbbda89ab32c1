/*
 * Runs driver-behavior analysis as a started background service. onStartCommand matches each
 * intent's action by suffix and turns it into a Message for a MessageHandler on a background
 * HandlerThread, so SDK calls and blocking network requests run off the main thread in arrival
 * order. Every handled message first re-checks the feature flag and device support, then starts or
 * stops the SDK, uploads trip and crash events with delayed retries, reports analysis state to the
 * platform, or migrates the user's analysis preference. A static SdkListener receives SDK
 * callbacks and re-enters the service through startService intents. When refactorEnabled is set,
 * many decisions go to an inherited delegate instead of the local preference file.
 */
package com.miritec.android.driver_behavior;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import com.miritec.android.auth.AuthStateManager;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.DriverBehaviorResponse;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.driver_behavior.delegate.DriverBehaviorDelegate;
import com.miritec.android.driver_behavior.delegate.DriverBehaviorDelegateImpl;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.utils360.TimeUtils;
import com.miritec.utils360.error.ErrorReporter;
import com.miritec.utils360.units.SpeedFormatter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Extends DriverBehaviorBaseService, which supplies the delegate and userId fields used here and
 * calls the overridden createDelegate and getSdkUserId. Outside callers use the static send and
 * toggle helpers at the bottom, which only build intents for onStartCommand.
 */
public class DriverBehaviorService extends DriverBehaviorBaseService {

    /**
     * Actions are built as a prefix, either the package name or whatever IntentFactory adds,
     * followed by "." and one of the names below. onStartCommand compares only that suffix with
     * endsWith, so the prefix is never checked.
     */
    private static final String ACTION_DELIMITER = ".";
    private static final String ACTION_TRIP_ANALYZED = "DriverBehavior.TRIP_ANALYZED";
    private static final String ACTION_CRASH_DETECTED = "DriverBehavior.CRASH_DETECTED";
    private static final String ACTION_SDK_STATE_EVENT = "DriverBehavior.SDK_STATE_EVENT";
    private static final String ACTION_DEBUG_EVENTS = "DriverBehavior.DEBUG_EVENTS";
    private static final String ACTION_TOGGLE_DRIVING_ANALYSIS = "DriverBehavior.ACTION_DRIVING_ANALYSIS_TOGGLED";
    private static final String ACTION_UPLOAD_LOGS = "DriverBehavior.UPLOAD_LOGS";
    private static final String ACTION_APP_UPGRADED = "DriverBehavior.ACTION_APP_UPGRADED";
    private static final String ACTION_AIRPLANE_MODE_CHANGED = "DriverBehavior.ACTION_AIRPLANE_MODE_CHANGED";
    private static final String ACTION_CRASH_CANCELED = "DriverBehavior.ACTION_CRASH_CANCELED";
    private static final String ACTION_SEND_TAG_FEEDBACK = "DriverBehavior.ACTION_SEND_TAG_FEEDBACK";
    /**
     * Extra keys travel from the intent into the handler message through setData. Senders and
     * readers must use these same constants, because the key strings differ in their leading dot.
     */
    private static final String EXTRA_JSON = ".DriverBehavior.EVENT_JSON";
    private static final String EXTRA_TRIP_JSON = ".DriverBehavior.TRIP_JSON";
    private static final String EXTRA_TRIP_ID = ".DriverBehavior.TRIP_ID";
    private static final String EXTRA_CRASH_ID = ".DriverBehavior.EXTRA_CRASH_ID";
    private static final String EXTRA_FEEDBACK = ".DriverBehavior.EXTRA_FEEDBACK";
    private static final String EXTRA_USER_MODE = "EXTRA_USER_MODE";
    private static final String EXTRA_IS_LOW_BATTERY = "EXTRA_IS_LOW_BATTERY";
    private static final String EXTRA_IS_AIRPLANE_MODE_ON = "EXTRA_IS_AIRPLANE_MODE_ON";
    private static final String EXTRA_IS_ANALYSIS_ON = "EXTRA_IS_ANALYSIS_ON";
    private static final String EXTRA_IS_CRASH = "EXTRA_IS_CRASH";

    private static final String EXTRA_VALID_TRIP = ".DriverBehavior.VALID_TRIP";
    private static final String EXTRA_DELAY = "EXTRA_DELAY";

    /**
     * Private preference file opened in MODE_MULTI_PROCESS, both by getDriverBehaviorPrefs and by
     * the static helpers. The logout message clears every key in it.
     */
    private static final String PREF_KEY_PREF_FILE = "DriverBehaviorPrefs.xml";
    /**
     * Holds the ID given to the SDK. ensureUserId generates it once and later calls reuse it until
     * logout clears the file.
     */
    private static final String PREF_KEY_DRIVERSITI_USERID = "PREF_DRIVERSITI_USERID";
    /**
     * Prefix for default-preference keys. refreshAdminWatchList appends a circle ID, so each
     * circle keeps its own string set.
     */
    private static final String PREF_KEY_DRIVER_BEHAVIOR_ADMIN_WATCH_LIST =
            "PREF_DRIVER_BEHAVIOR_ADMIN_WATCH_LIST";

    /**
     * Becomes true once an admin watch-list refresh counts as done. Each settings-changed message
     * resets it to false, so the next refresh-type message fetches again.
     */
    private static final String PREF_KEY_DB_REFRESHED_ADMIN_SETTINGS = "PREF_REFRESHED_ADMIN_SETTINGS_DRIVER_BEHAVIOR";
    /**
     * Written true when startSdk actually starts the SDK, and read on logout.
     */
    private static final String PREF_KEY_DB_SDK_LOGGED_IN = "PREF_DRIVER_BEHAVIOR_SDK_LOGGED_IN";
    /**
     * Legacy-path record of whether the SDK is running. setSdkEnabled writes it only when
     * refactorEnabled is false; getStateFromPrefs and the upgrade migration also read it.
     */
    private static final String PREF_KEY_DB_SDK_ENABLED = "PREF_DRIVER_BEHAVIOR_SDK_ENABLED";
    /**
     * The user's local choice for driving analysis. While the key is absent, each reader's own
     * default applies: true in startSdk, the flag value in isAnalysisEnabled.
     */
    private static final String PREF_KEY_DRIVING_ANALYSIS_ENABLED = "PREF_SELF_DRIVING_ANALYSIS";
    /**
     * Written to the default preferences rather than the private file; isDeviceSupported reads it
     * on the non-refactor path.
     */
    private static final String PREF_KEY_DRVING_ANALYSIS_SUPPORTED = "PREF_DRIVING_ANALYSIS_SUPPORTED";

    /**
     * Cached device-support result and the time it was measured. onCreate throws away a false
     * result once it is more than 14 days old.
     */
    private static final String PREF_KEY_DEVICE_SUPPORT = "PREF_DEVICE_SUPPORT";
    private static final String PREF_KEY_DEVICE_SUPPORT_TIME = "PREF_DEVICE_SUPPORT_CHECKED_TIME";
    /**
     * Ordinal of the last AnalysisState the platform accepted. getStateFromPrefs compares it with
     * UNSUPPORTED.ordinal(), so changing the enum order would change the meaning of stored values.
     */
    private static final String PREF_KEY_DEVICE_STATUS_SENT = "PREF_SDK_STATE_UPDATED_ON_PLATFORM";

    /**
     * What-codes for MessageHandler's switch; the values only need to be distinct from one
     * another.
     */
    private static final int MESSAGE_HANDLE_TRIP = 1;
    private static final int MESSAGE_HANDLE_CRASH = 2;
    private static final int MESSAGE_HANDLE_SDK_STATE = 3;
    private static final int MESSAGE_SETTINGS_CHANGED = 4;
    private static final int MESSAGE_TOGGLE_DRIVING_ANALYSIS = 6;
    private static final int MESSAGE_BATTERY_OK = 7;
    private static final int MESSAGE_USER_LOGOUT = 8;
    private static final int MESSAGE_RETRY = 10;
    private static final int MESSAGE_BATTERY_LOW = 11;
    private static final int MESSAGE_FETCH_CIRCLE_INFO = 12;
    private static final int MESSAGE_UPLOAD_LOGS = 13;
    private static final int MESSAGE_APP_UPGRADED = 14;
    private static final int MESSAGE_AIRPLANE_MODE_CHANGED = 15;
    private static final int MESSAGE_CRASH_CANCELED = 16;
    private static final int MESSAGE_POWER_CONNECTED = 17;
    private static final int MESSAGE_APP_FOREGROUNDED = 18;
    private static final int MESSAGE_REACHED_BACK_OK_BAL = 23;
    private static final int MESSAGE_SEND_TAG_FEEDBACK = 19;
    private static final int MESSAGE_BATTERY_LEVEL_CHANGED = 20;

    /**
     * postRetry computes delay = base + base × (n − 1) × 1.5, so with a 2-minute base the retries
     * fire after 2, 5, 8, 11 and 14 minutes for n = 1 to 5.
     */
    private static final long RETRY_BASE_MILLIS = TimeUnit.MINUTES.toMillis(2);
    private static final double BACKOFF_FACTOR = 1.5;

    /**
     * The retry case posts another attempt only while arg1 < 5. One failed upload therefore gets
     * at most five delayed retries, six attempts in all, before the payload is dropped.
     */
    private static final int MAX_RETRY =5;

    private static final String TAG = "DriverBehaviorService";

    /**
     * Bound to handlerThread's looper in onCreate. Every message, including delayed retries, runs
     * on that single thread, so the handler's fields and preference updates never run in parallel.
     */
    private MessageHandler handler;
    private BroadcastReceiver airplaneModeReceiver;
    /**
     * Three states: null means not yet known and makes the next handled message run
     * checkDeviceSupport; false makes every message stop the SDK and the service; true lets
     * messages proceed.
     */
    private Boolean deviceSupported;
    /**
     * Built lazily by getSdkInterface with the SDK user ID of that moment, then reused for the
     * rest of this service instance.
     */
    private DriverBehavior.SdkInterface sdkInterface;
    /**
     * Read from the dvbServiceRefactor feature in onCreate and read again at the start of every
     * handled message. It selects the delegate or the local-preference logic throughout.
     */
    private boolean refactorEnabled;
    /**
     * Static so SDK callbacks can reach the service without an instance; getSdkListener creates it
     * once per process.
     */
    private static DriverBehavior.SdkListener sdkListener;

    HandlerThread handlerThread;

    /**
     * Starts the background handler thread and, when a user ID is available, loads the cached
     * device-support result or schedules a fresh check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "starting..");

        // Runs at background priority; the handler posts blocking network calls here. onDestroy
        // quits it.
        handlerThread = new HandlerThread("DriverBehaviorService",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handler = new MessageHandler(looper);
        refactorEnabled = Features.isEnabledForAnyCircle(getApplicationContext(), "dvbServiceRefactor");
        SharedPreferences preferences = getDriverBehaviorPrefs();
        if (refactorEnabled) {
            delegate.init(getApplicationContext());
        }

        // ensureUserId returns false, and has already stopped the service, when no ID is stored
        // and the user is not authenticated; nothing else is set up then.
        if (ensureUserId(preferences)) {
            if (preferences.contains(PREF_KEY_DEVICE_SUPPORT)) {
               deviceSupported = preferences.getBoolean(PREF_KEY_DEVICE_SUPPORT, true);
                if (!deviceSupported) {
                    long deviceCheckTime = preferences.getLong(PREF_KEY_DEVICE_SUPPORT_TIME, 0);
                    // 14 × DAY_IN_MILLIS is 1,209,600,000 ms. A false result checked 15 days ago
                    // resets deviceSupported to null, so the handler re-runs the check on its next
                    // message. Only the refactor path also removes the stored result and queues
                    // that message at once.
                    if (System.currentTimeMillis() - deviceCheckTime > DateUtils.DAY_IN_MILLIS * 14) {
                        deviceSupported = null;
                        if (refactorEnabled) {
                            preferences.edit().remove(PREF_KEY_DEVICE_SUPPORT).apply();
                            scheduleRefresh();
                        }
                    }
                }

            } else {
                // No cached result yet: a refresh message lets the handler's common checks run
                // checkDeviceSupport before anything else.
                scheduleRefresh();
            }

            Logger.d(TAG, userId);
        }
    }

    /**
     * Removes the airplane receiver, releases the delegate if refactorEnabled is currently true,
     * then quits the thread. Pending messages, including scheduled retries, are discarded when the
     * looper quits.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterAirplaneModeReceiver();
        if(refactorEnabled) {
            delegate.release();
        }
        handlerThread.quit();
    }

    /**
     * Only started through intents; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Read on the caller's thread before anything is queued; the handler checks the flag again
        // for every message it runs.
        boolean isFlagOn = isDriverBehaviorFlagOn(getApplicationContext());

        // Logout is still handled while the flag is off
        if(intent == null || TextUtils.isEmpty(intent.getAction()) ||
                (!isFlagOn && !intent.getAction().endsWith(".SharedIntents.ACTION_LOGOUT")) ) {
            // Reached for a null intent, an empty action, or any action other than logout while
            // the flag is off.
            Logger.d(TAG, "Service and Driver Behavior flag disabled");
            return Service.START_NOT_STICKY;
        }

        // The branches are tested in order and the first suffix match wins. Most of them forward
        // the intent's extras unchanged as the message data.
        String action  = intent.getAction();

        Logger.d(TAG, action);

        if (action.endsWith(ACTION_DELIMITER + ACTION_TRIP_ANALYZED)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_HANDLE_TRIP;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_TOGGLE_DRIVING_ANALYSIS)) {
            Logger.d(TAG, "User toggled the SDK");
            Message message = handler.obtainMessage();
            message.what = MESSAGE_TOGGLE_DRIVING_ANALYSIS;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_CRASH_DETECTED)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_HANDLE_CRASH;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_SDK_STATE_EVENT)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_HANDLE_SDK_STATE;
            // EXTRA_DELAY lets the SDK ask for its state event to be handled later. When the extra
            // or the whole bundle is absent, the message is sent with no delay.
            long delay = 0;
            Bundle extras = intent.getExtras();
            if(extras != null) {
                message.setData(extras);
                if(extras.containsKey(EXTRA_DELAY)) {
                    delay = extras.getLong(EXTRA_DELAY);
                }
            }
            handler.sendMessageDelayed(message, delay);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_DEBUG_EVENTS)) {
            // Debug events are ignored

        } else if (AuthStateManager.isStateIntent(this, intent, AuthStateManager.INITIALIZED)) {
            // Auth initialization is handled as a settings change. That resets the watch-list flag
            // and then runs the shared refresh path.
            Message message = handler.obtainMessage();
            message.what = MESSAGE_SETTINGS_CHANGED;
            handler.sendMessage(message);

        } else if (action.endsWith(".SharedIntents.ACTION_LOGOUT")) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_USER_LOGOUT;
            handler.sendMessage(message);

        } else if (action.endsWith(Intent.ACTION_BATTERY_LOW)) {
            // The handler decides whether this counts as low battery, taking the charging state
            // into account.
            Logger.d(TAG, "Battery Low, turning OFF auto trip detection");
            Message message = handler.obtainMessage();
            message.what = MESSAGE_BATTERY_LOW;
            handler.sendMessage(message);

        } else if (action.endsWith(Intent.ACTION_BATTERY_OKAY)) {
            Logger.d(TAG, "Battery OK, turning ON auto trip detection");
            Message message = handler.obtainMessage();
            message.what = MESSAGE_BATTERY_OK;
            handler.sendMessage(message);

        } else if (action.endsWith(".SharedIntents.ACTION_BATTERY_TRANSITION")) {
            // The transition carries EXTRA_IS_LOW_BATTERY, which the handler passes to the SDK as
            // given.
            Logger.d(TAG, "Battery Transition");
            Message message = handler.obtainMessage();
            message.what = MESSAGE_REACHED_BACK_OK_BAL;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_AIRPLANE_MODE_CHANGED)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_AIRPLANE_MODE_CHANGED;
            message.setData(intent.getExtras());
            handler.sendMessage(message);
        } else if (action.endsWith(ACTION_DELIMITER + ACTION_UPLOAD_LOGS)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_UPLOAD_LOGS;
            message.setData(intent.getExtras());
            handler.sendMessage(message);
        } else if (action.endsWith(ACTION_DELIMITER + ACTION_APP_UPGRADED)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_APP_UPGRADED;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_CRASH_CANCELED)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_CRASH_CANCELED;
            message.setData(intent.getExtras());
            handler.sendMessage(message);

        } else if (action.endsWith("android.intent.action.ACTION_POWER_CONNECTED")) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_POWER_CONNECTED;
            handler.sendMessage(message);

        } else if (action.endsWith("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            // Power disconnected is mapped to the battery-level message, which recomputes low
            // battery from the current level and charging state.
            Message message = handler.obtainMessage();
            message.what = MESSAGE_BATTERY_LEVEL_CHANGED;
            handler.sendMessage(message);

        } else if (action.endsWith(Intent.ACTION_BOOT_COMPLETED) || action.endsWith(".Life360BaseApplication.ACTION_APP_TO_FOREGROUND")) {
            // Boot and app-to-foreground share one message, which refreshes admin settings and the
            // user's analysis choice and then starts or stops the SDK.
            Message message = handler.obtainMessage();
            message.what = MESSAGE_APP_FOREGROUNDED;
            handler.sendMessage(message);

        } else if (action.endsWith(ACTION_DELIMITER + ACTION_SEND_TAG_FEEDBACK)) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_SEND_TAG_FEEDBACK;
            message.setData(intent.getExtras());
            handler.sendMessage(message);
        }

        // Unrecognized actions reach here with nothing posted. START_NOT_STICKY means a killed
        // service is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Starts the SDK when isAnalysisEnabled reports both the flag and the user's choice as on, and
     * stops it otherwise. startSdk applies further checks before starting.
     */
    private void updateSdkState(Message message, Context context) {
        boolean isAnalysisOn = isAnalysisEnabled(context);

        if(isAnalysisOn) {
            startSdk();
        } else {
            DebugLog.d(TAG, "drivingAnalysis turned off. Turn off SDK");
            stopSdk();
        }

    }

    /**
     * Handle changes to user settings.
     */
    private void handleUserSettings(Message message, SharedPreferences prefs, Context context, User user,
                                    SharedPreferences.Editor editor, boolean isEnabled) {
        // The legacy path copies the user's status into local prefs itself; the refactor path
        // gives the user object and the flag value to the delegate.
        if(!refactorEnabled) {
            migrateGallevoStatus(message, prefs, context, user, editor, isEnabled);
        } else {
            delegate.updateUser(user, isEnabled);
        }
    }

    /**
     * isEnabled is the feature-flag value from the caller and serves as the final default when no
     * stored choice exists.
     */
    private void migrateGallevoStatus(Message message, SharedPreferences prefs, Context context, User user,
                                       SharedPreferences.Editor editor, boolean isEnabled) {
        // For every message except power-connected with a known user, the local analysis pref is
        // copied from the user's status, unless an app upgrade finds the status unset.
        if (MESSAGE_POWER_CONNECTED != message.what && user != null
                && !(MESSAGE_APP_UPGRADED == message.what && user.isGallevoStatusUnset())) {
            updateSelfDrivingPref(user, editor);

        } else if (MESSAGE_APP_UPGRADED == message.what && user != null &&
                user.isGallevoStatusUnset()) {
             /*if user has never changed status, move this preference from global app preference
             to self driving prefs.*/
            SharedPreferences globalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Precedence for an upgrading user with an unset status: the old global key, then the
            // local analysis key, then the legacy SDK-enabled record, then isEnabled. For example,
            // a user with only PREF_DRIVER_BEHAVIOR_SDK_ENABLED=true stored ends up with status
            // on.
            boolean oldStatus;

            if (globalPrefs.contains("PREF_DRIVING_ANALYSIS_ENABLED")) {
                // If the old driving analysis setting exists, switch to it.

                oldStatus = globalPrefs.getBoolean("PREF_DRIVING_ANALYSIS_ENABLED", isEnabled);
                DebugLog.d(TAG, "Migrating Driver Behavior to user setting during upgrade " + oldStatus);

            } else if (prefs.contains(PREF_KEY_DRIVING_ANALYSIS_ENABLED)) {

                oldStatus = prefs.getBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, isEnabled);
                DebugLog.d(TAG, "Migrating Driver Behavior to user setting during upgrade " + oldStatus);

            } else {
                oldStatus = prefs.getBoolean(PREF_KEY_DB_SDK_ENABLED, isEnabled);
                DebugLog.d(TAG, "Turning Driver Behavior to default during upgrade, since user had this enabled prior to 12.1 as the default was ON");
            }
            // The result is saved to the user and to the local pref. Later messages then take the
            // first branch, because the user's status is no longer unset.
            user.setGallevoSdkStatusOn(oldStatus);
            com.miritec.android.core.SessionManager.getInstance(context).saveUser(user);
            getDriverBehaviorPrefs().edit().putBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, oldStatus).apply();
        }

    }

    /**
     * Asks the SDK whether this device is supported; the dvbSupportDeviceDebug feature skips the
     * SDK and forces true. The result goes to both preference stores with a timestamp and is then
     * reported to the platform with a blocking call. On IOException nothing is written and
     * deviceSupported keeps its old value, so a null stays null and the next message tries again.
     */
    private void checkDeviceSupport(SharedPreferences prefs) {
         boolean isDeviceSupported;
          try {
              if (!Features.isEnabledForAnyCircle(getBaseContext(), "dvbSupportDeviceDebug")) {
                  isDeviceSupported = getSdkInterface().isDeviceSupported();

              } else {
                  isDeviceSupported = true;
              }

          } catch (IOException e) {
              Logger.d(TAG, e.getMessage(), e);
              Analytics.track("dvb-device-support-fail");
              DebugLog.d(TAG, "Device supported failure " + e.getMessage());
              return;
          }

         prefs.edit().putBoolean(PREF_KEY_DEVICE_SUPPORT, isDeviceSupported)
                 .putLong(PREF_KEY_DEVICE_SUPPORT_TIME, System.currentTimeMillis()).apply();

         PreferenceManager.getDefaultSharedPreferences(this).edit()
                 .putBoolean(PREF_KEY_DRVING_ANALYSIS_SUPPORTED, isDeviceSupported).apply();
         deviceSupported = isDeviceSupported;
         DebugLog.d(TAG, "Device supported? " + deviceSupported);

         sendStatusToPlatform(deviceSupported ? DriverBehavior.AnalysisState.SUPPORTED : DriverBehavior.AnalysisState.UNSUPPORTED);
     }

    /**
     * Every caller gets the file through this method or through the same name and mode, so all of
     * them share one set of keys.
     */
    private SharedPreferences getDriverBehaviorPrefs() {
        return getSharedPreferences(DriverBehaviorService.PREF_KEY_PREF_FILE, Context.MODE_MULTI_PROCESS);
    }

    /**
     * This block is to make sure we always have a valid userID available.
     */
    private boolean ensureUserId(SharedPreferences prefs) {
        // On the refactor path an already-set ID is kept without reading prefs. Otherwise the
        // stored ID is loaded, or a new one is derived and stored.
        if(refactorEnabled && !TextUtils.isEmpty(userId)) {
            return true;
        }
        userId = prefs.getString(PREF_KEY_DRIVERSITI_USERID, null);
        if (TextUtils.isEmpty(userId)) {

            // This returns false with userId still null, so getSdkUserId can return null after
            // stopping the service.
            if (!User.isAuthenticated(this)){
                DebugLog.d(TAG, "Started after user logged out. Stopping");
                stopSelf();
                return false;
            }

            String userId = com.miritec.android.core.SessionManager.getInstance(this).getUserId();

            if (!TextUtils.isEmpty(userId)) {
                try {
                    // The SDK gets a hash of the session user ID made with DensityUtils.sha1, not
                    // the session ID itself.
                    this.userId = DensityUtils.sha1(userId);
                } catch (NoSuchAlgorithmException e) {
                    DebugLog.d(TAG, "Error getting SHA1 of user ID. Using random UUID");
                }
            }

            // Covers both a failed hash and an empty session user ID, so an authenticated user
            // always ends up with a non-empty ID.
            if (TextUtils.isEmpty(this.userId)) {
                this.userId = UUID.randomUUID().toString();
                DebugLog.d(TAG, "using random UUID as couldnot generate SHA1 " + this.userId);
            }

            // Stored so restarts reuse the same ID; the logout message clears it together with the
            // rest of the file.
            prefs.edit().putString(PREF_KEY_DRIVERSITI_USERID, this.userId).apply();
        }
        return true;
    }

    /**
     * Created on first use. Building it calls getSdkUserId, which may generate and store the user
     * ID, and passes the shared static listener.
     */
    private DriverBehavior.SdkInterface getSdkInterface() {

        if (sdkInterface == null) {
            String uid = getSdkUserId();
            Logger.d(TAG, "Building dvb sdk interface with userID " + uid);
            sdkInterface = AccountCreationPresenter.createSdkInterface(getApplicationContext(), uid,
                    getSdkListener());
        }

        return sdkInterface;
    }

    /**
     * The null test is repeated inside the class lock, so a caller that waited on the lock reuses
     * the listener another caller just created.
     */
    public static DriverBehavior.SdkListener getSdkListener() {
        if (sdkListener == null) {
            synchronized (DriverBehaviorService.class) {
                if (sdkListener == null) {
                    createSdkListener();
                }
            }

        }
        return sdkListener;
    }

    /**
     * The callbacks receive a Context rather than the service instance. Work that needs the
     * service is sent back through startService intents, which then join the handler queue in
     * order.
     */
    private static DriverBehavior.SdkListener createSdkListener() {
        sdkListener = new DriverBehavior.SdkListener() {
          // Trip starts are only logged.
          @Override
            public void onTripStart(Context context, DriverBehavior.TripStart tripStart) {
                DebugLog.d(TAG, "TripStart reported from SDK " + tripStart.toString());
          }

          // A crash is serialized, counted in analytics with the active circle's SKU when there is
          // one, and then queued for upload unless premiumDpLite is on. Crash handling follows:
          // skuCrashDetection with confidence exactly 1, or with lowConfidenceCrashEnabled, leads
          // to onCrashDetected. Otherwise crashFalsePositive leads to onPossibleFalsePositive. For
          // example, with confidence below 1 and lowConfidenceCrashEnabled off, only the
          // false-positive path can run.
          @Override
            public void onCrash(Context context, DriverBehavior.CrashEvent event) {
                DebugLog.i(TAG, "Crash reported from SDK! " + event.toString());

                String t = null;
                try {
                    t = event.toJson().toString();
                } catch (JSONException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }

                // An event that cannot be serialized is dropped before analytics, upload and crash
                // handling.
                if (t == null) {
                    return;
                }
                Circle activeCircle = CircleManager.getInstance(context).getActiveCircle();
                if(activeCircle != null && activeCircle.getSkuId() != null) {
                    Analytics.track("crash-detected", "confidence", Analytics.formatConfidence(event.confidence),
                            "skuID", activeCircle.getSkuId());
                } else {
                    Analytics.track("crash-detected", "confidence", Analytics.formatConfidence(event.confidence));
                }
                // With premiumDpLite on, the crash is counted in analytics but neither uploaded
                // nor passed to CrashHandler.
                if (Features.isEnabledForAnyCircle(context, "premiumDpLite")) {
                    return;
                }
                Intent intent = IntentFactory.create(context, ACTION_DELIMITER + DriverBehaviorService.ACTION_CRASH_DETECTED);
                intent.setClass(context, DriverBehaviorService.class);
                intent.putExtra(DriverBehaviorService.EXTRA_JSON, t);
                context.startService(intent);

                if (Features.isEnabledForAnyCircle(context, "skuCrashDetection") &&
                        (event.confidence == 1 || Features.isEnabledForActiveCircle(context, "lowConfidenceCrashEnabled"))) {
                    CrashHandler.onCrashDetected(context, event, false);

                }else if(Features.isEnabledForAnyCircle(context, "crashFalsePositive")) {
                    CrashHandler.onPossibleFalsePositive(context, event, false);
                }
            }

            // Builds the upload payload {"events": [...]} and per-type counts for the drive_end
            // analytics event, then hands the payload to the service for upload.
            @Override
            public void onTripAnalyzed(Context context, DriverBehavior.TripEnd tripEnd, List<DriverBehavior.Event> allEvents) {
                boolean isValid = tripEnd.tripType != DriverBehavior.TripType.INVALID;

                DebugLog.i(TAG, "TripAnalyzed reported from SDK " + tripEnd.toString() + " isValid " + isValid);

                JSONObject tripJson = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                boolean hasEvents = false;
                int hardBrakingCount = 0;
                int rapidAccelCount = 0;
                int phoneUsageCount = 0;
                int speedingCount = 0;
                long totalDistractedLength = 0;
                long totalSpeedingLength = 0;

                // An event whose toJson throws is skipped completely: it is neither counted nor
                // added, because the exception occurs before the switch.
                for (DriverBehavior.Event event : allEvents) {
                       try {
                          JSONObject eventJson = event.toJson();
                           Logger.d(TAG, eventJson.toString());
                          // The TRIP_END event's JSON is also attached to tripEnd before it is
                          // counted and added like any other event.
                          if(event.type == DriverBehavior.EventType.TRIP_END) {
                              tripEnd.setEndEvent(eventJson);
                          }
                          switch (event.type) {
                              case SPEEDING:
                                  speedingCount++;
                                  // Only SPEEDING and DISTRACTED events are cast to DurationEvent,
                                  // so their durations add up into the totals.
                                  totalSpeedingLength += ((DriverBehavior.DurationEvent)event).getDuration();
                                  break;

                              case RAPID_ACCELERATION:
                                  rapidAccelCount++;
                                  break;

                              case HARD_BRAKING:
                                  hardBrakingCount++;
                                  break;

                              case DISTRACTED:
                                  phoneUsageCount++;
                                  totalDistractedLength += ((DriverBehavior.DurationEvent)event).getDuration();
                                  break;

                              default:
                                  break;
                          }

                          jsonArray.put(eventJson);
                          hasEvents = true;

                      } catch (JSONException e) {
                          Logger.e(TAG, e.getMessage(), e);
                      }
                  }

                  // If the array cannot be added, hasEvents becomes false, which marks the trip
                  // invalid for upload.
                  if (hasEvents) {
                      try {
                          tripJson.put("events", jsonArray);
                      } catch (JSONException e) {
                          hasEvents = false;
                          Logger.e(TAG, e.getMessage(), e);
                      }
                  }

                 // Durations are divided by 1000 with long division, so a total of 95,500 is
                 // reported as 95.
                 Analytics.track("drive_end", "is_analyzed",
                     true,
                     "is_valid", isValid,
                     "timestamp", System.currentTimeMillis(),
                     "miles", SpeedFormatter.toMiles(tripEnd.distance),
                     "top_speed", tripEnd.topSpeed,
                     "hard_brake", hardBrakingCount,
                     "rapid_accel", rapidAccelCount,
                     "phone_usage", phoneUsageCount,
                     "speeding", speedingCount,
                     "average_speed", tripEnd.averageSpeed,
                     "phone_usage_duration", totalDistractedLength / 1000,
                     "high_speed_duration", totalSpeedingLength / 1000
                );

                Intent intent = IntentFactory.create(context, ACTION_DELIMITER + DriverBehaviorService.ACTION_TRIP_ANALYZED);
                intent.setClass(context, DriverBehaviorService.class);
                intent.putExtra(DriverBehaviorService.EXTRA_TRIP_ID, tripEnd.tripId);
                intent.putExtra(DriverBehaviorService.EXTRA_TRIP_JSON, tripJson.toString());
                // The handler uploads only when this is true: the trip type is not INVALID and at
                // least one event was serialized. A trip with an empty event list is therefore
                // never uploaded.
                intent.putExtra(DriverBehaviorService.EXTRA_VALID_TRIP, isValid && hasEvents);
                context.startService(intent);
            }

            // tripEnd may be null here; a null trip counts as invalid. The drive_end event records
            // an unanalyzed trip.
            @Override
            public void onTripEnd(Context context, DriverBehavior.TripEnd tripEnd) {
                boolean isValid = tripEnd != null && tripEnd.tripType != DriverBehavior.TripType.INVALID;

                if (isValid) {
                    DebugLog.i(TAG, "TripEnd reported from SDK " + tripEnd.toString() + " isValid true");

                } else {
                    DebugLog.i(TAG, "Invalid TripEnd reported from SDK");
                }

                Analytics.track("drive_end", "is_analyzed",
                        false,
                        "is_valid", isValid,
                        "timestamp", System.currentTimeMillis()
                );
            }


            @Override
            public void onLog(Context context, String msg) {
                DebugLog.d(TAG, msg);
            }


            // The SDK asks this before running. It returns true when the battery level is below
            // 20, and, unless dvbSkipBatteryChargingCheck is on, only if the device is not
            // charging.
            @Override
            public boolean shouldDisableForLowBattery(Context context) {
                return shouldTurnOffForLowBattery(context);
            }

            // The SDK's bundle is copied into the intent extras, so an EXTRA_DELAY inside it
            // reaches onStartCommand and delays handling.
            @Override
            public void onSdkStateEvent(Context context, Bundle bundle) {
                Intent intent = IntentFactory.create(context, ACTION_DELIMITER + DriverBehaviorService.ACTION_SDK_STATE_EVENT);
                intent.setClass(context, DriverBehaviorService.class);

                if(bundle != null) {
                    intent.putExtras(bundle);
                }

                context.startService(intent);
            }
        };

        return sdkListener;
    }

    /**
     * Sends the user's crash confirmation and feedback to the SDK. An IOException is reported and
     * not retried.
     */
    private void cancelCrash(String tripId, boolean isPositiveConfirmation, String feedback) {
        try {
            getSdkInterface().sendCrashFeedback(isPositiveConfirmation, tripId, feedback);
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Passes the user's tag for a trip straight to the SDK.
     */
    private void setUserMode(String tripId, DriverBehavior.UserMode userMode) {
        getSdkInterface().setUserMode(tripId, userMode);
    }

    /**
     * Unparseable trip JSON is logged and dropped. A failed upload schedules the first retry,
     * which then follows the MAX_RETRY chain.
     */
    private void sendTripJson(DriverBehavior.SdkInterface sdkInterface, String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException ignored) {
            // Handled by the null check below
        }
        if(jsonObject == null){
            DebugLog.d(TAG, "Unable to get JSON for trip");
            return;
        }

        Logger.d(TAG, "Sending events to platform " + jsonObject);
        boolean isSuccessful = sendEventsToPlatform(jsonObject);

        if (!isSuccessful) {
           postRetry(jsonObject, 1);
        }
    }

    private void scheduleRefresh() {
        // The handler runs its common checks (device support) for this message
        Message message = handler.obtainMessage();
        message.what = MESSAGE_FETCH_CIRCLE_INFO;
        handler.sendMessage(message);
    }


    /**
     * Builds the refactor-path delegate from the same preference file and SDK interface this
     * service uses, and sends delegate log lines to DebugLog. getSdkInterface may run ensureUserId
     * through getSdkUserId here.
     */
    @Override
    protected DriverBehaviorDelegate createDelegate() {

        DriverBehaviorDelegate.LogListener listener = new DriverBehaviorDelegate.LogListener() {

            @Override
            public void log(String msg) {
                DebugLog.i(TAG, msg);
            }
        };
        return new DriverBehaviorDelegateImpl(listener,
                         getDriverBehaviorPrefs(), getSdkInterface(), new TimeUtils());
    }

    /**
     * Runs ensureUserId first, so the field is loaded or generated before it is returned.
     */
    @Override
    protected String getSdkUserId() {
        ensureUserId(getDriverBehaviorPrefs());
        return userId;
    }

    /**
     * Runs on handlerThread. Each message passes the common flag and device checks before its own
     * case.
     */
    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            User user;
            String json;
            SharedPreferences prefs = getDriverBehaviorPrefs();
            Context context = DriverBehaviorService.this;
            user = com.miritec.android.core.SessionManager.getInstance(context).getUser();
            SharedPreferences.Editor editor;

            // With the flag off, every message stops the SDK and the service and is then dropped.
            if (!isDriverBehaviorFlagOn(DriverBehaviorService.this)) {
                stopSdk();
                stopSelf();
                return;
            }

            //Check the device support first thing if the flag is on
            if (deviceSupported == null || Features.isEnabledForAnyCircle(getBaseContext(), "dvbSupportDeviceDebug")) {
                 // If the check throws, deviceSupported stays null and the message continues as if
                 // supported. The next message checks again.
                 checkDeviceSupport(prefs);
            }

            // Stops the SDK and the service on every message while the device is known to be
            // unsupported, reporting UNSUPPORTED each time.
            if (deviceSupported != null && !deviceSupported) {
                DebugLog.i(TAG, "Unsupported device. Shutting down SDK");
                stopSdk();
                sendStatusToPlatform(DriverBehavior.AnalysisState.UNSUPPORTED);
                stopSelf();

                return;
            }
            /*
             * Supported devices report their status only when the user was previously unsupported
             * or had no status set.
             */
            if (deviceSupported != null &&
                    (!Features.isEnabledForAnyCircle(context,
                            "dvbSendSupportedKillswitch"))
                     && user != null
                     && (user.getGallevoSdkStatus() == User.GallevoStatus.UNSUPPORTED
                         || user.getGallevoSdkStatus() == User.GallevoStatus.UNSET)) {
                sendStatusToPlatform(DriverBehavior.AnalysisState.SUPPORTED);
            }

            // This runs whenever the unsupported exit was not taken, including while support is
            // still unknown, so a stale UNSUPPORTED status is cleared locally.
            if (user != null && user.getGallevoSdkStatus() == User.GallevoStatus.UNSUPPORTED) {
                DebugLog.i(TAG, "Device was previously unsupported but is now supported. Setting local user status to unset.");
                user.setGallevoSdkStatus(User.GallevoStatus.UNSET);
                com.miritec.android.core.SessionManager.getInstance(context).saveUser(user);
            }

            // Read again per message, so a feature change takes effect without restarting the
            // service.
            refactorEnabled = Features.isEnabledForAnyCircle(context, "dvbServiceRefactor");

            switch (msg.what) {
                case MESSAGE_HANDLE_TRIP:
                    Bundle b = msg.getData();
                        b.getString(EXTRA_TRIP_ID);
                        // Only trips the listener marked valid are uploaded; others are dropped
                        // here.
                        boolean isValidTrip = b.getBoolean(EXTRA_VALID_TRIP);
                        if (isValidTrip) {
                            json = b.getString(EXTRA_TRIP_JSON);
                            sendTripJson(getSdkInterface(), json);
                        }
                    break;
                case MESSAGE_HANDLE_CRASH:
                    // The crash event JSON is wrapped as a one-element events array before upload.
                    json = msg.getData().getString(EXTRA_JSON);
                    sendEventJson(json);
                    break;
                case MESSAGE_HANDLE_SDK_STATE:
                    // Returns the SDK's own state bundle to it, possibly after the EXTRA_DELAY
                    // given with the event.
                    getSdkInterface().handleStateEvent(msg.getData());
                    break;
                case MESSAGE_SETTINGS_CHANGED:
                    // Clears the refresh flag, then falls through, so a settings change always
                    // runs the refresh and SDK-state steps below.
                    prefs.edit().putBoolean(PREF_KEY_DB_REFRESHED_ADMIN_SETTINGS, false).apply();

                    // On any user/global settings change, check if we need to refresh our admin wl

                    // Fall through to update the analysis settings
                case MESSAGE_APP_UPGRADED:
                case MESSAGE_POWER_CONNECTED:
                case MESSAGE_APP_FOREGROUNDED:
                    boolean refreshed = prefs.getBoolean(PREF_KEY_DB_REFRESHED_ADMIN_SETTINGS, false);

                    editor = prefs.edit();
                    // Runs only when not yet refreshed. On the refactor path it is marked done
                    // only if at least one circle's list was stored. On the legacy path the fetch
                    // is still attempted first, but the flag is set whatever it returns. For
                    // example, with refactor on and no circles loaded, the flag stays false and
                    // the next such message tries again.
                    if (!refreshed && (refreshAdminWatchList() || !refactorEnabled)) {
                        editor.putBoolean(PREF_KEY_DB_REFRESHED_ADMIN_SETTINGS, true).apply();
                    }


                    // The flag value is passed as isEnabled, the final default for the upgrade
                    // migration.
                    handleUserSettings(msg, prefs, context, user, editor, isDriverBehaviorFlagOn(context));

                    updateSdkState(msg, context);

                    // Power connected also recomputes the low-battery state, because charging can
                    // lift the SDK's low-battery mode.
                    if (msg.what == MESSAGE_POWER_CONNECTED) {
                        handleBatteryCharging();
                    }
                    break;
                case MESSAGE_TOGGLE_DRIVING_ANALYSIS:
                    // On the legacy path toggleAnalysis already wrote the local pref before
                    // sending the intent; on the refactor path the delegate records the choice
                    // here. Disabling also removes the airplane receiver, so an airplane-mode
                    // change cannot restart the SDK. The status is then reported and saved on the
                    // user.
                    boolean isEnabled = msg.getData().getBoolean(DriverBehaviorService.EXTRA_IS_ANALYSIS_ON);
                    if(refactorEnabled) {
                        delegate.setAnalysisEnabled(isEnabled);
                        Analytics.refresh(context);
                    }

                    if (isEnabled) {
                        startSdk();
                    } else {
                        DebugLog.d(TAG, "Driving Analysis disabled Turn off SDK");
                        unregisterAirplaneModeReceiver();
                        stopSdk();

                    }
                    sendStatusToPlatform(isEnabled ? DriverBehavior.AnalysisState.ON : DriverBehavior.AnalysisState.OFF);
                    if (user != null) {
                        user.setGallevoSdkStatusOn(isEnabled);
                        com.miritec.android.core.SessionManager.getInstance(context).saveUser(user);
                        com.miritec.android.core.SessionManager.getInstance(context).syncUser();
                    }
                    break;
                case MESSAGE_BATTERY_LOW:
                case MESSAGE_BATTERY_OK:
                    // Ignored unless the SDK is running. BATTERY_OKAY always sends false.
                    // BATTERY_LOW sends true only when not charging, unless
                    // dvbSkipBatteryChargingCheck is on. For example, BATTERY_LOW while plugged in
                    // sends false.
                    if(isSdkEnabled(prefs)) {
                        boolean isLowBattery = (msg.what == MESSAGE_BATTERY_LOW);
                        if(!Features.isEnabledForAnyCircle(context, "dvbSkipBatteryChargingCheck")) {
                             isLowBattery = (msg.what == MESSAGE_BATTERY_LOW) && !BatteryUtils.isCharging(getApplication());
                        }

                        DebugLog.d(TAG, "Battery (OK/LOW) notification - Informing SDK about Battery level change. Is Low battery? " + isLowBattery);
                        getSdkInterface().setLowBattery(isLowBattery);
                    }
                    break;
                case MESSAGE_USER_LOGOUT:
                    // Stops the SDK, clears the whole private file, including the user ID, support
                    // cache and flags, and stops the service. A later start generates the ID
                    // again.
                    stopSdk();

                    if (prefs.getBoolean(PREF_KEY_DB_SDK_LOGGED_IN, false)) {
                        getSdkInterface();
                        DebugLog.d(TAG, "Logout of SDK");
                    }

                    prefs.edit().clear().apply();
                    stopSelf();
                    break;
                case MESSAGE_UPLOAD_LOGS:
                    // Debug logs are uploaded only while the SDK is running.
                    if(isSdkEnabled(prefs)) {
                        DebugLog.d(TAG, "requesting SDK to upload debug logs");
                        getSdkInterface().uploadDebugLogs();
                    }
                    break;
                case MESSAGE_RETRY:
                    // msg.obj carries the payload and arg1 the attempt number that postRetry set.
                    JSONObject postJson = (JSONObject) msg.obj;

                    DebugLog.i(TAG, "Retrying " + msg.arg1);
                    boolean isSuccess = sendEventsToPlatform(postJson);
                    // For example, a failure at arg1 = 4 posts attempt 5; a failure at arg1 = 5
                    // ends the chain.
                    if(!isSuccess && msg.arg1 < MAX_RETRY) {
                        postRetry(postJson, msg.arg1 + 1);
                    }
                    break;

                case MESSAGE_AIRPLANE_MODE_CHANGED:
                    // Airplane mode on stops the SDK. Off goes through startSdk, which can still
                    // refuse or skip the start.
                    boolean isOn = msg.getData().getBoolean(EXTRA_IS_AIRPLANE_MODE_ON);
                    if (isOn) {
                        stopSdk();
                    } else {
                        startSdk();
                    }
                    break;
                case MESSAGE_CRASH_CANCELED:
                    // Reads the extras written by sendCrashCanceled; the trip ID defaults to null
                    // when absent.
                    Bundle data = msg.getData();
                    String tripId = data.getString(EXTRA_CRASH_ID, null);
                    boolean isCrashConfirmed = data.getBoolean(EXTRA_IS_CRASH);
                    String feedback = data.getString(EXTRA_FEEDBACK);
                    cancelCrash(tripId, isCrashConfirmed, feedback);
                    break;
                case MESSAGE_SEND_TAG_FEEDBACK:
                    Bundle tfData = msg.getData();
                    String tfTripId = tfData.getString(DriverBehaviorService.EXTRA_TRIP_ID);
                    // The user mode arrives as the Serializable extra that sendTagFeedback put in.
                    DriverBehavior.UserMode userMode = (DriverBehavior.UserMode) tfData.getSerializable(DriverBehaviorService.EXTRA_USER_MODE);
                    setUserMode(tfTripId, userMode);
                    break;

                case MESSAGE_BATTERY_LEVEL_CHANGED:
                    handleBatteryCharging();
                    break;

                case MESSAGE_REACHED_BACK_OK_BAL:
                    // The sender's low-battery flag is passed to the SDK as is, with no charging
                    // check here.
                    if(isSdkEnabled(prefs)) {
                        boolean isLowBatt = msg.getData().getBoolean(DriverBehaviorService.EXTRA_IS_LOW_BATTERY);
                        DebugLog.d(TAG, "Battery (OK/LOW) notification - Informing SDK about Battery level change. Is Low battery? " + isLowBatt);
                        getSdkInterface().setLowBattery(isLowBatt);
                    }

                    break;
            }

        }
    }

    /**
     * Recomputes low battery as level below 20 and not charging, and sends it to the SDK. This is
     * skipped when the SDK is not running or dvbSkipBatteryChargingCheck is on. For example, 15%
     * while charging sends false.
     */
    private void handleBatteryCharging() {
        if (isSdkEnabled(getDriverBehaviorPrefs())
                && !Features.isEnabledForAnyCircle(this, "dvbSkipBatteryChargingCheck")) {
            DebugLog.d(TAG, "handleBatteryCharging - isLowBattery =  " + isLowBattery(getApplication()));
            DebugLog.d(TAG, "handleBatteryCharging - isCharging =  " + BatteryUtils.isCharging(getApplication()));
            boolean isLowBattery = isLowBattery(getApplication())
                    && !BatteryUtils.isCharging(getApplication());
            DebugLog.d(TAG, "handleBatteryCharging - Informing SDK about Battery level change. Is Low battery? " + isLowBattery);
            getSdkInterface().setLowBattery(isLowBattery);
        }
    }

    /**
     * On the legacy path a start needs the flag, a logged-in user and a local analysis choice that
     * is true or absent. On the refactor path the delegate decides. The airplane receiver is
     * registered even when low power then prevents the start. In low power the refactor path stops
     * the SDK, while the legacy path leaves it as it is.
     */
    private void startSdk() {
        boolean isFlagEnabled = isDriverBehaviorFlagOn(getApplicationContext());
        SharedPreferences prefs = getDriverBehaviorPrefs();
        User user = com.miritec.android.core.SessionManager.getInstance(getBaseContext()).getUser();
        boolean isSdkAllowed;
        if(refactorEnabled) {
            isSdkAllowed = delegate.shouldStartSdk();
        } else {
            isSdkAllowed = isFlagEnabled && user != null
                    && prefs.getBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, true);
        }


        if (isSdkAllowed) {
            DebugLog.d(TAG, "Making sure SDK is setup and is running");
            registerAirplaneModeReceiver();

            if (!BatteryUtils.isLowPowerState(DriverBehaviorService.this)) {
                getSdkInterface().start();
                setSdkEnabled(prefs, true);
                // Records a successful start in the private file and in SettingsPrefs, which
                // getStateFromPlatform reads.
                prefs.edit().putBoolean(PREF_KEY_DB_SDK_LOGGED_IN, true).apply();
                SettingsPrefs.put(this, new String[]{"pref_drive_analysis_state",
                        DriverBehavior.AnalysisState.ON.toString()});
            } else if (refactorEnabled) {
                stopSdk();
            }
        } else {
            DebugLog.d(TAG, "Feature enabled? " + isFlagEnabled + " or analysis off. Ignoring start SDK request");
        }
    }

    /**
     * Calls the SDK stop only when the SDK is recorded as running, but always writes OFF to
     * SettingsPrefs.
     */
    private void stopSdk() {
        SharedPreferences prefs = getDriverBehaviorPrefs();

        if (isSdkEnabled(prefs)){
            Logger.d(TAG, "Driver behavior was turned on earlier. Shuting it off ");
            DebugLog.d(TAG, "Stopping SDK");
            getSdkInterface().stop();
            setSdkEnabled(prefs, false);
        }
        SettingsPrefs.put(this, new String[]{"pref_drive_analysis_state",
                DriverBehavior.AnalysisState.OFF.toString()});
    }

    /**
     * The delegate tracks the running state on the refactor path; the legacy path reads
     * PREF_DRIVER_BEHAVIOR_SDK_ENABLED, false when absent.
     */
    private boolean isSdkEnabled(SharedPreferences prefs) {
        return refactorEnabled ? delegate.isSdkEnabled() :
                prefs.getBoolean(PREF_KEY_DB_SDK_ENABLED, false);
    }

    /**
     * On the refactor path nothing is written here, because the delegate keeps the state itself.
     */
    private void setSdkEnabled(SharedPreferences prefs, boolean enabled) {
        if(!refactorEnabled) {
            prefs.edit().putBoolean(PREF_KEY_DB_SDK_ENABLED, enabled).apply();
        }
    }

    /**
     * Created and registered at most once while the field is set. Each broadcast that has a
     * "state" extra is turned into a service intent carrying the on/off value; broadcasts without
     * it are ignored.
     */
    private void registerAirplaneModeReceiver() {

        if(airplaneModeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            airplaneModeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("state")) {
                        boolean isOn = intent.getBooleanExtra("state", false);

                        Intent serviceIntent = new Intent(context, DriverBehaviorService.class);
                        String airplaneModePkg = context.getPackageName();
                        String action = airplaneModePkg + ACTION_DELIMITER + ACTION_AIRPLANE_MODE_CHANGED;
                        serviceIntent.setAction(action);
                        serviceIntent.putExtra(EXTRA_IS_AIRPLANE_MODE_ON, isOn);
                        context.startService(serviceIntent);
                        Logger.d(TAG, "Airplane mode service state changed to : " + isOn);
                    }
                }
            };

                         registerReceiver(airplaneModeReceiver, intentFilter);
        }
    }

    /**
     * The field is cleared only after a successful unregister. If unregister throws, the error is
     * reported and the field stays set, so a later register call does nothing.
     */
    private void unregisterAirplaneModeReceiver() {
        if(airplaneModeReceiver != null) {
            try {
                unregisterReceiver(airplaneModeReceiver);
                airplaneModeReceiver = null;
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Posts {"enabled": state} to the platform with a blocking call, so it must run off the main
     * thread. It is skipped when the flag is off or the 401 error count is too high. On success
     * the state ordinal and SettingsPrefs value are stored; on an error response the message and
     * code are tracked. Exceptions are only logged, and nothing is retried.
     */
    private void sendStatusToPlatform(DriverBehavior.AnalysisState state) {
        String logMsg;

        boolean is_driver_behavior_on = isDriverBehaviorFlagOn(getApplicationContext());

        logMsg = "sendStatusToPlatform - driverBehavior flag = " + is_driver_behavior_on;
        DebugLog.d(TAG, logMsg);
        Logger.d(TAG, logMsg);
        if(is_driver_behavior_on){
            if (ApiErrorTracker.hasTooMany401Errors(this)) {
                Logger.d(TAG, "Skip sendStatusToPlatform cause api error 401 Count= " + ApiErrorTracker.get401Count(this));
            } else {
                SharedPreferences prefs = getDriverBehaviorPrefs();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("enabled", state.toString());
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
                    Response<Void> response = Life360Platform.getInterface(this)
                            .postDriveAnalysisStatus(body).execute();
                    if(response.isSuccessful()) {
                        prefs.edit().putInt(PREF_KEY_DEVICE_STATUS_SENT, state.ordinal()).apply();
                        SettingsPrefs.put(this, new String[]{"pref_drive_analysis_state", state.toString()});
                    } else {
                        EventTracker.track(this, "dvb-status-request-error",
                                new String[]{"error", response.message(),
                                        "response-code",
                                        String.valueOf(response.code())});
                    }

                } catch (JSONException e) {
                    Logger.d(TAG, e.getMessage(), e);
                } catch(IOException e) {
                    Logger.d(TAG, e.getMessage(), e);
                }
            }
        }
    }



    /**
     * Wraps one event as {"events": [event]}. If the string does not parse, the error is logged
     * and the object is still sent, possibly empty. A failed send starts the retry chain.
     */
    private void sendEventJson(String json) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject eventJObject = new JSONObject(json);
            jsonArray.put(eventJObject);
            jsonObject.put("events", jsonArray);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        boolean isSuccessful = sendEventsToPlatform(jsonObject);

        if(!isSuccessful) {
            postRetry(jsonObject, 1);
        }

    }

    /**
     * checkArgument rejects retryCount ≤ 0, which would give a delay shorter than the base. For
     * example, retryCount 3 gives 120,000 + 120,000 × 2 × 1.5 = 480,000 ms.
     */
    private void postRetry(JSONObject jsonObject, int retryCount) {
        DebugLog.d(TAG, "posting retry " + retryCount);
        Message message = handler.obtainMessage();
        message.what = MESSAGE_RETRY;
        message.arg1 = retryCount;
        message.obj = jsonObject;

        com.miritec.utils360.checks.Preconditions.checkArgument(retryCount > 0);
        long delay = (long) (RETRY_BASE_MILLIS + RETRY_BASE_MILLIS * (retryCount -1)
                *BACKOFF_FACTOR);
        handler.sendMessageDelayed(message, delay);
    }

    /**
     * Returns true only for a successful HTTP response. Too many 401 errors, IOException or
     * JSONException all return false, which leads callers to schedule a retry.
     */
    private boolean sendEventsToPlatform(JSONObject postJson) {
        boolean isSuccessful = false;
        if (ApiErrorTracker.hasTooMany401Errors(this)) {
            Logger.d(TAG, "Skip sendEventsToPlatform cause api error 401 Count=" + ApiErrorTracker.get401Count(this));
            return isSuccessful;
        }

        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), postJson.toString());
            Response<DriverBehaviorResponse.BeingWatched> response = Life360Platform.getInterface(DriverBehaviorService.this)
                    .postDriverBehaviorEvents(body).execute();

            if (response.isSuccessful())
                isSuccessful = true;

            // After the request, response details and the SDK user ID are added to the payload
            // object for the debug log.
            postJson.put("Response Status", response.code());
            postJson.put("Response Json", response.raw().toString());
            postJson.put("DBUserId", userId);
            DebugLog.i(TAG, postJson);

        } catch (IOException|JSONException e) {
             Logger.d(TAG, e.getMessage(), e);
             DebugLog.d(TAG, "Failed to send trip to platform. " + e.getMessage());
        }

        return isSuccessful;
    }


    /**
     * Fetches the watch list for each circle where the current user is an admin or is not found as
     * a member, and stores it under the prefix plus that circle's ID. Returns true if at least one
     * circle succeeded. A failing circle is logged and the loop moves on. With no circles loaded,
     * or too many 401 errors, it returns false without any request.
     */
    private boolean refreshAdminWatchList() {
        boolean isSuccessful = false;
        Circles circles = CircleManager.getInstance(this).getCircles();
        if(circles == null) {
            return isSuccessful;
        }

        if (ApiErrorTracker.hasTooMany401Errors(this)) {
            Logger.d(TAG, "Skip refreshAdminPreferences cause api error 401 Count=" + ApiErrorTracker.get401Count(this));
            return isSuccessful;
        }

        for (Circle c : circles) {
            if (c == null) {
                continue;
            }

            String cid = c.getId();

            FamilyMember member = c.getFamilyMember(com.miritec.android.core.SessionManager.getInstance(this).getUserId());

            if ((member == null || member.isAdmin())) {
                try {
                    Response<DriverBehaviorResponse.WatchList> response = Life360Platform.getInterface(this).
                            getDriverBehaviorWatchList(cid).execute();

                    if (response.isSuccessful()) {
                        Set<String> watchList = new HashSet<>();
                        watchList.addAll(response.body().getWatchList());

                        PreferenceManager.getDefaultSharedPreferences(this).edit().putStringSet(PREF_KEY_DRIVER_BEHAVIOR_ADMIN_WATCH_LIST +
                                cid, watchList).apply();
                        isSuccessful = true;
                    }
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                }
            }

        }
        return isSuccessful;

    }

    /**
     * All flag checks in this class go through this one call to DriverBehaviorDelegate.
     */
    public static boolean isDriverBehaviorFlagOn(Context context) {
        return DriverBehaviorDelegate.isDriverBehaviorEnabled(context);
    }

    /**
     * On maps to true and off maps to false. An unset status removes the key, so readers fall back
     * to their own defaults.
     */
    public static void updateSelfDrivingPref(User user, SharedPreferences.Editor editor) {
        if (user.isGallevoStatusOn()) {
            editor.putBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, true).apply();
        } else if(!user.isGallevoStatusUnset()) {
            editor.putBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, false).apply();
        } else {
            editor.remove(PREF_KEY_DRIVING_ANALYSIS_ENABLED).apply();
        }
    }

    /**
     * On the legacy path the flag is also the default for a missing choice. Because the flag must
     * already be true for the && to matter, a missing choice counts as enabled. For example, flag
     * on with no stored key returns true; flag off returns false whatever is stored.
     */
    public static boolean isAnalysisEnabled(Context context) {
        boolean isSDKAllowed = true;
        if(Features.isEnabledForAnyCircle(context, "dvbServiceRefactor")) {
            isSDKAllowed = isDriverBehaviorFlagOn(context)
                    && DriverBehaviorDelegateImpl.isAnalysisEnabled(context, context.getSharedPreferences(PREF_KEY_PREF_FILE,
                    Context.MODE_MULTI_PROCESS));
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_PREF_FILE,
                    Context.MODE_MULTI_PROCESS);
            isSDKAllowed = isDriverBehaviorFlagOn(context)
                    && prefs.getBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED,
                    DriverBehaviorService.isDriverBehaviorFlagOn(context));
        }
        return isSDKAllowed;
    }

    /** This method purely used to report the status of dvb**/
    public static String getAnalysisState(Context context) {
        String status;
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY_PREF_FILE,
                Context.MODE_MULTI_PROCESS);
        // With dvbServiceRefactor on for the active circle, the state comes from SettingsPrefs;
        // otherwise it comes from the private file.
        if(Features.isEnabledForActiveCircle(context, "dvbServiceRefactor")) {
            status = getStateFromPlatform(context);
        } else {
            status = getStateFromPrefs(context, prefs);
        }
        return status;
    }

    private static String getStateFromPrefs(Context context, SharedPreferences prefs) {
        String status;
        // Precedence: a last reported UNSUPPORTED, then the legacy SDK-enabled record, then the
        // flag alone.
        if(prefs.contains(PREF_KEY_DEVICE_STATUS_SENT)
                && (DriverBehavior.AnalysisState.UNSUPPORTED.ordinal() ==
                           prefs.getInt(PREF_KEY_DEVICE_STATUS_SENT, DriverBehavior.AnalysisState.OFF.ordinal()))){
            status = DriverBehavior.AnalysisState.UNSUPPORTED.name();

        } else if(prefs.contains(PREF_KEY_DB_SDK_ENABLED)) {
            status = prefs.getBoolean(PREF_KEY_DB_SDK_ENABLED, false) ?
                            DriverBehavior.AnalysisState.ON.name() : DriverBehavior.AnalysisState.OFF.name();

        } else {
            status = isDriverBehaviorFlagOn(context) ? DriverBehavior.AnalysisState.ON.name() : DriverBehavior.AnalysisState.OFF.name();
        }
        return status;
    }

    private static  String getStateFromPlatform(Context context) {
        String status;
        // With no sent-status key in SettingsPrefs, the flag decides. Otherwise a stored
        // UNSUPPORTED wins. Any other stored value counts as ON only if it equals ON, and a
        // missing value defaults to ON.
        if(!SettingsPrefs.contains(context, PREF_KEY_DEVICE_STATUS_SENT)) {
            status = isDriverBehaviorFlagOn(context) ? DriverBehavior.AnalysisState.ON.name() : DriverBehavior.AnalysisState.OFF.name();

        } else if (DriverBehavior.AnalysisState.UNSUPPORTED.toString().equals(SettingsPrefs.getString(context, "pref_drive_analysis_state", DriverBehavior.AnalysisState.OFF.toString()))) {
            status = DriverBehavior.AnalysisState.UNSUPPORTED.name();

        } else {
            status = SettingsPrefs.getString(context, "pref_drive_analysis_state", DriverBehavior.AnalysisState.ON.toString()).equals(DriverBehavior.AnalysisState.ON.toString())
                    ? DriverBehavior.AnalysisState.ON.name() : DriverBehavior.AnalysisState.OFF.name();
        }
        return status;
    }

    public static boolean isDeviceSupported(Context context) {
        boolean isEnabled = true;
        // Both sources default to true, so a device that was never checked counts as supported.
        if(Features.isEnabledForAnyCircle(context, "dvbServiceRefactor")) {
            isEnabled = context.getSharedPreferences(PREF_KEY_PREF_FILE,
                    MODE_MULTI_PROCESS).getBoolean(PREF_KEY_DEVICE_SUPPORT, true);
        } else {
            isEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_DRVING_ANALYSIS_SUPPORTED, true);
        }

        return isEnabled;
    }


    /**
     * Compares the level from BatteryUtils with 20.0, so 19.9 is low and 20 is not.
     */
    private static boolean isLowBattery(Context context) {
        return BatteryUtils.getBatteryLevel(context) <
                20.0F;
    }

    /**
     * For example, 10% and charging gives false with the charging check on, and true with
     * dvbSkipBatteryChargingCheck on.
     */
    private static boolean shouldTurnOffForLowBattery(Context context) {
           boolean isLowBattery = isLowBattery(context);
           if(!Features.isEnabledForAnyCircle(context, "dvbSkipBatteryChargingCheck")) {
               isLowBattery = isLowBattery && !BatteryUtils.isCharging(context);
           }

        return isLowBattery;
    }

    /**
     * Does nothing while the flag is off. On the legacy path the choice is written to the local
     * pref before the intent is sent, so isAnalysisEnabled sees the new value before the handler
     * runs.
     */
    public static void toggleAnalysis(Context context, boolean isOnStatus) {
        if(isDriverBehaviorFlagOn(context)) {
            if(!Features.isEnabledForAnyCircle(context, "dvbServiceRefactor")) {
                SharedPreferences oldPrefs = context.getSharedPreferences(PREF_KEY_PREF_FILE, Context.MODE_MULTI_PROCESS);
                oldPrefs.edit().putBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, isOnStatus).apply();
                Analytics.refresh(context);
            }
            Intent intent = new Intent(context, DriverBehaviorService.class);
            String action = context.getPackageName() + ACTION_DELIMITER + ACTION_TOGGLE_DRIVING_ANALYSIS;
            intent.setAction(action);
            intent.putExtra(EXTRA_IS_ANALYSIS_ON, isOnStatus);
            context.startService(intent);
        }else {
            Logger.d(TAG, "Driver Behavior flag disabled");
        }
    }

    /**
     * Logout is the one action onStartCommand still handles while the flag is off.
     */
    public static void sendLogout(Context context) {
        Intent intent = IntentFactory.create(context, ".SharedIntents.ACTION_LOGOUT");
        intent.setClass(context, DriverBehaviorService.class);
        context.startService(intent);
    }

    /**
     * Leads to the refresh path, where an upgrading user with unset status has the old analysis
     * setting migrated.
     */
    public static void sendAppUpgraded(Context context) {
        Intent intent = IntentFactory.create(context, ACTION_DELIMITER + ACTION_APP_UPGRADED);
        intent.setClass(context, DriverBehaviorService.class);
        context.startService(intent);
    }

    /**
     * The extras match what the crash-canceled case in the handler reads.
     */
    public static void sendCrashCanceled(Context context, String tripId, boolean isCrashConfirmed, String feedback) {
        Intent intent = new Intent(context, DriverBehaviorService.class);
        String action = context.getPackageName() + ACTION_DELIMITER + ACTION_CRASH_CANCELED;
        intent.setAction(action);
        intent.putExtra(DriverBehaviorService.EXTRA_CRASH_ID, tripId);
        intent.putExtra(DriverBehaviorService.EXTRA_IS_CRASH, isCrashConfirmed);
        intent.putExtra(DriverBehaviorService.EXTRA_FEEDBACK, feedback);
        context.startService(intent);
    }

    /**
     * UserMode is stored as a Serializable extra and read back with getSerializable in the
     * handler.
     */
    public static void sendTagFeedback(Context context, String tripID, DriverBehavior.UserMode userMode) {
        Intent intent = new Intent(context, DriverBehaviorService.class);
        String action = context.getPackageName() + ACTION_DELIMITER + ACTION_SEND_TAG_FEEDBACK;
        intent.setAction(action);
        intent.putExtra(DriverBehaviorService.EXTRA_USER_MODE, userMode);
        intent.putExtra(DriverBehaviorService.EXTRA_TRIP_ID, tripID);
        context.startService(intent);
    }
}
