/*
 * Receives location results and lifecycle broadcasts, keeps a set of active location policies in
 * PolicyStore, and turns what those policies need into one live location request. onReceive
 * matches the action by suffix, because every action is the package name plus a fixed tail. For
 * location actions it takes a fix from the intent or from last-known fallbacks, normalizes it,
 * saves it and gives the latest saved location to each active policy. A policy that returns false
 * from onLocation is stopped. Lifecycle actions start or stop policies, and every change to the
 * active set ends in updateLocationRequests. That method merges all active policies into a fused
 * request or LocationManager requests, whose PendingIntents loop back to this receiver. The static
 * fusedEnabled flag is shared process-wide and chooses between those two paths.
 */
package com.miritec.android.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.location.database.LocationDatabase2;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.location.utils.LocationBatchingService;
import com.miritec.android.location.utils.LocationStore;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.error.ErrorReporter;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location results and app lifecycle broadcasts, keeps track of the
 * active location policies and updates the location requests they need.
 */
public class LocationDispatch extends BroadcastReceiver {
    private static final String TAG = "LocationDispatch";
    /**
     * Suffix of the action that LocationManager PendingIntents fire with. updateLocationRequests
     * builds the full action by prefixing the package name, and onReceive matches it with
     * endsWith.
     */
    protected static final String LOCATE_ACTION = ".location.LOCATE_ACTION";
    /**
     * Suffix of the action that fused-location PendingIntents fire with. It is built and matched
     * the same way as LOCATE_ACTION.
     */
    protected static final String FUSED_ACTION = ".location.FUSED_ACTION";

    /**
     * Suffix of the sticky broadcast in which addLocationMetadata keeps the wall-clock time of its
     * last run, under the extra "LOCATION_DISPATCH_CURLOC".
     */
    protected static final String LOCATION_STICKY_INTENT = ".location.STICKY_READERS";

    /**
     * Policy name for the one-off update policy. The foreground, START_ONE_UPDATE, driver-disable
     * and stale-location paths all start it under this name.
     */
    public static final String UPDATE_TAG = "update";

    /**
     * Starts true. It is private and only the catch in updateLocationRequests sets it to false, so
     * once the fused client fails this process uses LocationManager for the rest of its life. It
     * also turns on fixFutureGpsTime and turns off the fused last-location fallback in onReceive.
     */
    private static boolean fusedEnabled = true;

    // region Logger methods

    // Location debug
    private static final String LOGTAG_LOCATION_PUSH_WORKFLOW = "DEBUG_LOG_LOC_PUSH_WORKFLOW";

    /**
     * First timestamp in a chain of push-workflow timings. Each step stores its own time and logs
     * the gap since the previous step's key: wake, then start sampling, then sample received, then
     * request queued. Nothing is written unless PREF_LOC_PUSH_WORKFLOW_ACTIVE is set. If the wake
     * time was never stored it reads as 0, so the logged delta equals the full epoch time.
     */
    private static void logStartSampling(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("location_push_workflow",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long startSamplingTime = System.currentTimeMillis();
            editor.putLong("PREF_LOC_PUSH_START_SAMPLING_TIME", startSamplingTime)
                    .apply();
            long locationUpdateRequestDelay = startSamplingTime - sharedPreferences.getLong(
                    "PREF_LOC_PUSH_RECEIVED_WAKE_TIME", 0);
            String logString = "Starting Location request. Epoch time = " + startSamplingTime +
                    ". Delta(ms) = " + locationUpdateRequestDelay;
            DebugLog.logInfo(LOGTAG_LOCATION_PUSH_WORKFLOW, logString);
            Logger.debug(TAG, logString);
        }
    }

    /**
     * Second step of the push-workflow chain. It stores the receive time and logs the gap since
     * PREF_LOC_PUSH_START_SAMPLING_TIME, which logStartSampling wrote.
     */
    private static void logSampleReceived(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("location_push_workflow",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long receivedTime = System.currentTimeMillis();
            editor.putLong("PREF_LOC_PUSH_RECEIVED_SAMPLE_TIME", receivedTime).apply();
            long diff = receivedTime - sharedPreferences.getLong("PREF_LOC_PUSH_START_SAMPLING_TIME", 0);
            String logString = "Received Location sample. Epoch time = " + receivedTime +
                    ". Delta(ms) = " + diff;
            DebugLog.logInfo(LOGTAG_LOCATION_PUSH_WORKFLOW, logString);
            Logger.debug(TAG, logString);
        }

    }

    /**
     * Last step of the push-workflow chain. It stores the queue time and logs the gap since the
     * sample time that logSampleReceived wrote.
     */
    private static void logServerRequestQueued(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("location_push_workflow",
                Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("PREF_LOC_PUSH_WORKFLOW_ACTIVE", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long receivedSampleTime = System.currentTimeMillis();
            editor.putLong("PREF_LOC_PUSH_QUEUE_REQUEST_TIME", receivedSampleTime)
                    .apply();
            long diff = receivedSampleTime - sharedPreferences.getLong("PREF_LOC_PUSH_RECEIVED_SAMPLE_TIME", 0);
            String logString = "Queued server request. Epoch time = " + receivedSampleTime +
                    ". Delta(ms) = " + diff;
            DebugLog.logInfo(LOGTAG_LOCATION_PUSH_WORKFLOW, logString);
            Logger.debug(TAG, logString);
        }
    }

    // endregion Logger methods

    static Location fixZeroAccuracy(Location location) {
        // Location reports 0 when it has no accuracy. Here that becomes 1000 m, so an unknown
        // accuracy is treated as coarse and not as a perfect fix. The object is changed in place
        // and returned, so calls can be chained as onReceive does.
        if (location != null && location.getAccuracy() == 0) {
            location.setAccuracy(1000);
        }

        return location;
    }

    /**
     * if FusedLocation is disabled and there is a gps location that has a time
     * in the future set the time to the current time.
     *
     * @param location the location to fix the time for
     * @return the location with valid time
     */
    private static Location fixFutureGpsTime(Location location) {
        if (!fusedEnabled && location != null) {
            // Runs only on the LocationManager path and only for the GPS provider. Example: a fix
            // dated 5000 ms after now is logged as 5000 ms in the future and set to the current
            // time, in place.
            long locationTime = location.getTime();
            long currentTime = System.currentTimeMillis();

            // if time is in future adjust it to current time
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && locationTime > currentTime) {
                Logger.warn(TAG, "fixFutureGPSTime: mTime in future by " + (locationTime - currentTime) + "ms");
                location.setTime(currentTime);
            }
        }
        return location;
    }

    /**
     * Get the last location from the policy store
     */
    public static Location getLastLocation(Context context) {
        // Reads the snapshot without an editor, so only committed store data is seen.
        PolicyStore.LocationSnapshot snapshot = PolicyStore.getLocationSnapshot(context, null);
        return snapshot.location;
    }

    /**
     * Start a policy
     *
     * @param context the context
     * @param policy  the policy start
     */
    protected static void startPolicy(Context context, String policy) {
        // Does nothing if the policy is already active or the factory has no policy by that name.
        // The steps run in this order: the instance is started, it is marked active in a new
        // editor, the requests are recomputed with that same editor, and there is one commit at
        // the end.
        if (!PolicyStore.isPolicyActive(context, policy, null)) {
            Policy policyInstance = PolicyFactory.getPolicy(context, policy);
            if (policyInstance != null) {
                Logger.debug(TAG, "start policy: " + policy);
                DebugLog.logEvent(TAG, "Starting policy: " + policy);
                // The null is the location mode. startPolicyWithMode passes a real mode here.
                policyInstance.start(context, null);

                // Set policy activated in SharedPrefs
                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                PolicyStore.activatePolicy(context, policy, editor);

                // Recomputing here makes the new policy's GPS, network and interval needs take
                // effect at once.
                updateLocationRequests(context, editor);
                editor.commit(context);
            }
        }
    }

    /**
     * Same steps as startPolicy, except that lMode is passed to the policy's start.
     * START_ONE_UPDATE uses it when the intent carries EXTRA_LMODE.
     */
    private void startPolicyWithMode(Context context, String policy, String lMode) {
        if (!PolicyStore.isPolicyActive(context, policy, null)) {
            Policy policyInstance = PolicyFactory.getPolicy(context, policy);
            if (policyInstance != null) {
                Logger.debug(TAG, "start policy: " + policy);
                DebugLog.logEvent(TAG, "Starting policy: " + policy);
                policyInstance.start(context, lMode);

                // Set policy activated in SharedPrefs
                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                PolicyStore.activatePolicy(context, policy, editor);

                updateLocationRequests(context, editor);
                editor.commit(context);
            }
        }
    }


    /**
     * Stop a policy
     *
     * @param context the context
     * @param policy  the policy to stop
     */
    private void stopPolicy(Context context, String policy) {
        // Acts only when the policy is active and the factory returns an instance. Deactivation
        // uses a null editor and comes before stop. A second, separate editor then carries the
        // request recomputation, so the stopped policy no longer adds to the merged request.
        if (PolicyStore.isPolicyActive(context, policy, null)) {
            Policy policyInstance = PolicyFactory.getPolicy(context, policy);
            if (policyInstance != null) {
                Logger.debug(TAG, "stop policy: " + policy);
                DebugLog.logEvent(TAG, "Stopping policy: " + policy);

                // Remove policy activated in SharedPrefs
                PolicyStore.deactivatePolicy(context, policy, null);

                // The policy is stopped only after it has been removed from the active set.
                policyInstance.stop(context);

                // This editor is used only for the recomputation and its commit. The deactivation
                // above was already written on its own.
                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                updateLocationRequests(context, editor);
                editor.commit(context);
            }
        }
    }

    /**
     * Starts base policies while the user is logged in; the base policies are
     * "movement" and "geofence"
     *
     * @param context the context
     */
    private static void startBasePolicies(Context context) {
        // cell towers reading
        CellLocationManager.ensureCellAlarm(context);
        // wifi connection reading
        WifiConnectionReceiver.start(context);

        // Start movement policy (always on)
        if (!PolicyStore.isPolicyActive(context, "movement", null)) {
            // startPolicy repeats the activity check. Each start recomputes and re-registers the
            // requests, so starting both base policies can register twice in a row.
            startPolicy(context, "movement");
        }

        // start geofence policy
        if (!PolicyStore.isPolicyActive(context, "geofence", null)) {
            startPolicy(context, "geofence");
        }
    }

    /**
     * Called on background, START_ONE_UPDATE, package replacement and a stale location in
     * sendLocation. It restarts the cell alarm, the wifi receiver and the two base policies if any
     * of them are missing.
     */
    private static void ensureBasePolicies(Context context) {
        startBasePolicies(context);
    }

    /**
     * Called when the app comes to the foreground
     *
     * @param context the context
     */
    private void onAppForeground(Context context) {
        // With the heartbeat feature on, the update policy starts at once. Otherwise
        // UpdateDispatch schedules the update. The foreground policy and the base policies are
        // started either way.
        boolean locationv2ForegroundUpdate = Features.isEnabledForAnyCircle(context, "locationV2Heartbeat");
        if (locationv2ForegroundUpdate) {
            startPolicy(context, UPDATE_TAG);
        } else {
            UpdateDispatch.scheduleUpdate(context, null);
        }
        startPolicy(context, "foreground");
        startBasePolicies(context);
    }

    /**
     * Only the foreground policy stops here. The background branch of onReceive then re-ensures
     * the base policies.
     */
    private void onAppBackground(Context context) {
        stopPolicy(context, "foreground");
    }

    /**
     * Service stops during user logged out phase, these services stop after
     * being logged out when a user logs out we stop after all the cleanups
     * location update requests is recalculated.
     *
     * @param context the context
     */
    private void onUserLogout(Context context) {
        // Stops the cell and wifi readers, then deactivates and stops movement and geofence, each
        // only if it is active. Other active policies, such as foreground or update, are not
        // touched, so the recomputation at the end still includes their needs.
        DebugLog.logInfo(TAG, "User logged out. Cleaning up");

        // cancel wifi
        WifiConnectionReceiver.stop(context);
        // cancel cell towers
        CellLocationManager.cancelCellAlarm(context);

        // This editor is used only for the final recomputation and commit. The deactivations below
        // use a null editor.
        PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
        // movement policy
        if (PolicyStore.isPolicyActive(context, "movement", null)) {
            // Each of these policies is deactivated before it is stopped, the same order
            // stopPolicy uses.
            Policy policy = PolicyFactory.getPolicy(context, "movement");
            PolicyStore.deactivatePolicy(context, "movement", null);
            policy.stop(context);
        }
        // geofence policy
        if (PolicyStore.isPolicyActive(context, "geofence", null)) {
            Policy policy = PolicyFactory.getPolicy(context, "geofence");
            PolicyStore.deactivatePolicy(context, "geofence", null);
            policy.stop(context);
        }

        updateLocationRequests(context, editor);
        editor.commit(context);
    }

    //----------------------------------------------support methods-----------------------------------------------

    public static void logLocation(Location location, String logTag, String prefix) {
        // Public entry point that logs a location and its extras at verbose level under the
        // caller's tag.
        logLocationExtras(location, logTag, prefix);
    }

    /**
     * Logs the location, then each extra's key, value and class name. If an extra's class is
     * exactly Location, it recurses with the same prefix, so nested fixes are logged as well.
     */
    private static void logLocationExtras(Location location, final String logTag, String prefix) {
        if (location != null) {
            Logger.verbose(logTag, prefix + " " + location.toString());
            Bundle extras = location.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object v = extras.get(key);
                    Logger.verbose(logTag, String.format("%s %s (%s)",
                            key,
                            v.toString(),
                            v.getClass().getName()));
                    // The exact class comparison means subclasses of Location are logged but not
                    // recursed into.
                    if (v.getClass() == Location.class) {
                        logLocationExtras((Location) v, logTag, prefix);
                    }
                }
            }
        }
    }

    //--------------------------------------receiver methods---------------------------------------------------------


    @Override
    public void onReceive(Context context, Intent intent) {
        // The actions arrive prefixed with the package name, so each branch tests the suffix with
        // endsWith. The first branch that matches wins.
        Logger.verbose(TAG, "Action: " + intent.getAction());
        DebugLog.logEvent(TAG, "Receiving intent action: " + intent.getAction());

        String action = intent.getAction();
        // All three actions share the location path. GET_LAST_KNOWN_LOCATION carries no fix of its
        // own, so it always falls through to the fallbacks below.
        if (action.endsWith(LOCATE_ACTION) || action.endsWith(FUSED_ACTION) || action.endsWith(".location.GET_LAST_KNOWN_LOCATION")) {
            Location location = null;
            if (action.endsWith(LOCATE_ACTION)) {
                // LocationManager PendingIntents put the new fix under KEY_LOCATION_CHANGED.
                location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            } else if (action.endsWith(FUSED_ACTION)) {
                try {
                    // Extracting the fused result may throw; fall back to the last known location below
                    if (LocationResult.hasResult(intent)) {
                        // Of all the fixes in a fused result, only the newest one is used.
                        LocationResult locationResult = LocationResult.extractResult(intent);
                        if (locationResult != null) {
                            location = locationResult.getLastLocation();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logInfo(TAG, "Got exception " + e.getMessage() + " while trying " +
                            "to get location from fused intent");
                }
            }


            // Set to true whenever the intent gave no fix. This also happens when fusedEnabled is
            // false and the fix later comes from LocationManager's last-known values. It decides
            // whether the newer-than-snapshot check below applies.
            boolean fusedLocation = false;
            // location manager fallback
            if (location == null) {
                DebugLog.logInfo(TAG, "Unable to get location through PendingIntent. Trying last known location.");
                // The fused client's cached fix is tried only while the fused path is enabled.
                if (fusedEnabled) {
                    FusedLocationClient fusedLocationClient = FusedLocationClient.getInstance(context);
                    location = fusedLocationClient.getLastLocation(context);
                }
                fusedLocation = true;
            }

            // At this stage, if there is no location try getting it manually from Location Services
            if (location == null) {
                // Without location permission these calls are skipped. With it, GPS is tried
                // before network, and any exception only ends the fallback.
                if (BatteryUtils.hasLocationPermission(context)) {
                    try {
                        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null) {
                            DebugLog.logInfo(TAG, "Unable to get location from GPS provider. Trying location " +
                                    "manager");

                            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } catch (Exception e) {
                        DebugLog.logInfo(TAG, "Unable to get last known location from LocationManager. " +
                                e.getMessage());
                    }
                } else {
                    DebugLog.logInfo(TAG, "No permission. Unable to get last known location");
                }
            }

            if (location == null) {
                DebugLog.logEvent(TAG, "Unable to get location through pending intent and last known location");
            } else {
                // Log time for debugging location push workflow
                logSampleReceived(context);

                // The future GPS time is fixed first, then the zero accuracy. Both change the same
                // object.
                location = fixZeroAccuracy(fixFutureGpsTime(location));

                logLocationExtras(location, "LocationDispatch", "received");

                String policiesString = "Active policies = " + PolicyStore.getActivePolicies(context, null);
                Logger.debug(TAG, policiesString);

                DebugLog.logLocation(TAG, location, null, null, null, null, "recvLoc", "Received location from SDK. " + policiesString);

                // Feature flags are refreshed on each received fix, so the feature checks in the
                // later branches see current values.
                Features.update(context, false);

                // Check for future time stamp issues
                long age = ActivityTypes.getLocationAge(location);
                // A negative age means a timestamp ahead of now. Fixes more than 10 s ahead are
                // dropped and tracked. Example: age -15000 is discarded, while age -5000 is
                // processed.
                if (age < -10000) {
                    // Ignore future location
                    EventTracker.trackEvent(context, "discarded-loc-from-future", new String[]{"age", Long.toString(age)});
                    DebugLog.logInfo(TAG, "Ignoring location with future time stamp. age " + age);
                } else {
                    boolean savedLocation = false;
                    // check if usable
                    if (fusedLocation) {
                        // Fallback fixes may be old cached values, so they are saved only if they
                        // are strictly newer than the stored snapshot. With no snapshot the delta
                        // is the raw time, so the fix is saved. Example: snapshot time 1000 and
                        // fallback time 1000 give delta 0, so nothing is saved.
                        long delta = location.getTime();
                        PolicyStore.LocationSnapshot snapshot = PolicyStore.getLocationSnapshot(context, null);
                        if (snapshot != null && snapshot.location != null) {
                            delta -= snapshot.location.getTime();
                        }

                        if (delta > 0) {
                            savedLocation = LocationStore.saveLocation(context, location);
                        }

                        if (!savedLocation) {
                            DebugLog.logInfo(TAG, "Not saved. provider " + location.getProvider()
                                    + " delta " + delta);
                        }
                    } else {
                        // Fixes delivered by the intent skip the newness check.
                        // LocationStore.saveLocation alone decides savedLocation.
                        savedLocation = LocationStore.saveLocation(context, location);
                    }

                    // Get latest saved location
                    Location lastSavedLocation = PolicyStore.getLocationSnapshot(context, null).location;
                    if (lastSavedLocation == null) {
                        DebugLog.logInfo(TAG, "No valid saved location found.");
                    } else {
                        // This set is read once before the loop. Policies deactivated inside the
                        // loop are still iterated.
                        Set<String> policies = PolicyStore.getActivePolicies(context, null);
                        for (String policyName : policies) {
                            // take through each registered and active policy and 'make' them update
                            Policy policy = PolicyFactory.getPolicy(context, policyName);

                            // For the foreground policy, the fix just received, saved or not, is
                            // also passed to UpdateService.
                            if (policyName.equals("foreground"))
                                UpdateService.sendLocationUpdate(context, location);

                            // A policy that returns false is stopped and deactivated. The requests
                            // are recomputed with its own editor and committed, so each stopped
                            // policy causes its own recomputation.
                            if (policy != null && !policy.onLocation(context, lastSavedLocation, savedLocation)) {
                                policy.stop(context);
                                PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
                                PolicyStore.deactivatePolicy(context, policyName, editor);
                                updateLocationRequests(context, editor);
                                editor.commit(context);
                            }
                        }
                    }
                }
            }
        } else if (action.endsWith(".location.LOGOUT")) {
            // The logout and lifecycle branches use the application context, which outlives this
            // receive call.
            onUserLogout(context.getApplicationContext());
        } else if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_BACKGROUND")) {
            // The foreground policy is stopped first. Ensuring the base policies afterwards keeps
            // movement, geofence, cell and wifi running in the background.
            onAppBackground(context.getApplicationContext());
            ensureBasePolicies(context.getApplicationContext());
        } else if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_FOREGROUND")) {
            // This foreground handling runs only when the locationV2Foreground feature is off.
            if (!Features.isEnabledForAnyCircle(context, "locationV2Foreground")) {
                onAppForeground(context.getApplicationContext());
            }
        } else if (action.endsWith(".location.START_ONE_UPDATE")) {
            // Base policies are ensured first. Then, if the update policy has run past its maximum
            // time, it is deactivated and stopped, so the startPolicy call below sees it as
            // inactive and starts it again.
            ensureBasePolicies(context.getApplicationContext());
            PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
            // If the time limit is not exceeded and the update policy is still active, startPolicy
            // below does nothing.
            if (PolicyTimeoutChecker.hasExceededMaxTime(context, editor)) {
                DebugLog.logEvent(TAG, "Stopping policy: " + UPDATE_TAG + " since it seem to be active beyond max time." +
                        " Will be started soon.");
                Policy policy = PolicyFactory.getPolicy(context, UPDATE_TAG);
                if (policy != null) {
                    PolicyStore.deactivatePolicy(context, UPDATE_TAG, editor);
                    policy.stop(context);
                }
            }
            // The commit comes before the start because startPolicy checks activity without an
            // editor and must see the deactivation.
            editor.commit(context);
            // A mode passed in the intent goes to the policy's start.
            if (intent.hasExtra("EXTRA_LMODE")) {
                String lMode = intent.getStringExtra("EXTRA_LMODE");
                startPolicyWithMode(context.getApplicationContext(), UPDATE_TAG, lMode);
            } else {
                startPolicy(context.getApplicationContext(), UPDATE_TAG);
            }
        } else if (action.endsWith(".location.SMART_REALTIME")) {
            // The timeout defaults to 25000 ms and is capped at 600000 ms. Example: an extra of
            // 900000 becomes 600000, and the stored timeout is now + 600000.
            Context appContext = context.getApplicationContext();
            // Cap the timeout at 10 minutes
            long maxTime = 10 * 60 * 1000; // 600,000 ms
            long timeout = intent.getLongExtra("extra-smart-realtime-timeout", 25000);

            if (timeout > maxTime) {
                timeout = maxTime;
            }

            PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(appContext);
            long now = System.currentTimeMillis();
            DebugLog.logInfo(TAG, "Enabling smart realtime policy till " + (now + timeout));
            // The start time is recorded only when the policy first becomes active. A repeat
            // request while it runs only moves the timeout and clears the movement-verified flag,
            // and does not restart the policy.
            boolean active = PolicyStore.isPolicyActive(appContext, "smart-realtime", editor);
            if (!active) {
                // Record when the policy first started
                PolicyStore.putLong(appContext, "SMART-REALTIME-START", now, editor);
            }
            // Movement is not yet verified for this request
            PolicyStore.putBoolean(appContext, "SMART-REALTIME-MOVEMENT-VERIFIED", false, editor);
            // When should the policy timeout
            PolicyStore.putLong(appContext, "SMART-REALTIME-TIMEOUT", now + timeout, editor);
            // The values are committed before startPolicy, so they are stored by the time the
            // policy starts.
            editor.commit(appContext);
            if (!active) {
                startPolicy(appContext.getApplicationContext(), "smart-realtime");
            }
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // After an app update, stored policy state is reset and the base policies and readers
            // are started again.
            PolicyStore.reset(context);
            ensureBasePolicies(context.getApplicationContext());
        } else if (action.endsWith(".location.ACTION_ENABLE_DRIVER_POLICY")) {
            // The driver policy is started only if it is not already active. startPolicy commits
            // its own editor, and then the outer editor is committed as well.
            Context appContext = context.getApplicationContext();
            PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(appContext);

            // Driver Policy
            boolean started = PolicyStore.isPolicyActive(appContext, "driver-policy", editor);
            if (!started) {
                startPolicy(appContext, "driver-policy");
            }
            editor.commit(appContext);
        } else if (action.endsWith(".location.ACTION_DISABLE_DRIVER_POLICY")) {
            Context appContext = context.getApplicationContext();
            PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(appContext);

            // Tracks whether this branch changed the active set, so the requests are recomputed
            // only when needed.
            boolean policyEdited = false;
            // Driver Policy
            boolean started = PolicyStore.isPolicyActive(appContext, "driver-policy", editor);
            if (started) {
                // Stop comes before deactivation here, the reverse of stopPolicy. The deactivation
                // goes into the shared editor.
                Policy policy = PolicyFactory.getPolicy(appContext, "driver-policy");
                policy.stop(appContext);
                PolicyStore.deactivatePolicy(appContext, "driver-policy", editor);
                policyEdited = true;
            }

            // Without the heartbeat feature, make sure the update policy is running
            if (!Features.isEnabledForAnyCircle(appContext, "locationV2Heartbeat") &&
                    !PolicyStore.isPolicyActive(appContext, UPDATE_TAG, editor)) {
                // These are the same steps as startPolicy, but they use the shared editor. That
                // way the driver-policy removal and this start share one recomputation and one
                // commit.
                Policy policyInstance = PolicyFactory.getPolicy(appContext, UPDATE_TAG);
                if (policyInstance != null) {
                    Logger.debug(TAG, "start policy: " + UPDATE_TAG);
                    DebugLog.logEvent(TAG, "Starting policy: " + UPDATE_TAG);
                    policyInstance.start(appContext, null);

                    // Set policy activated in SharedPrefs
                    PolicyStore.activatePolicy(appContext, UPDATE_TAG, editor);
                    policyEdited = true;
                }
            }

            // If neither change happened, only the empty editor is committed and the registered
            // requests stay as they are.
            if (policyEdited) {
                updateLocationRequests(appContext, editor);
            }

            editor.commit(appContext);
        } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
            // Reset stored policy state after a clock change
            PolicyStore.reset(context);
        }
    }

    // region Request location updates

    /**
     * centralized managing of location update requests. Falls back to
     * getBestProvider(Criteria criteria, boolean enabledOnly) when the fixed
     * providers ("gps" and "network") are unavailable on the device
     *
     * @param context the context
     * @param pe      the policy editor
     */
    @SuppressLint("NewApi")
    public static void updateLocationRequests(Context context, PolicyStore.PolicyEditor pe) {
        // Starts at balanced power. Any active policy that needs GPS raises it to high accuracy.
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enableNetwork = false;
        boolean enableGPS = false;
        // A zero here means no policy gave a value. The merge below treats zero as unset, and the
        // fused branch swaps in defaults.
        long expDuration = 0;
        long interval = 0;
        long fastestInterval = 0;

        String pkgName = context.getPackageName();
        // Action for receiving location updates
        final Intent intentLmgr = new Intent(pkgName + LOCATE_ACTION);
        intentLmgr.setPackage(pkgName);

        // Look at fused intent changes
        final Intent intentFused = new Intent(pkgName + FUSED_ACTION);
        intentFused.setPackage(pkgName);

        // Request code 0 and a fixed action return the same PendingIntent on every call. Later
        // registrations therefore replace earlier ones, and remove or cancel reach them.
        PendingIntent piLmgr = PendingIntent.getBroadcast(context, 0, intentLmgr, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent piFused = PendingIntent.getBroadcast(context, 0, intentFused, PendingIntent.FLAG_UPDATE_CURRENT);

        // On the LocationManager path, old registrations are removed first, so needs that went
        // down since the last call take effect.
        if (!fusedEnabled) {
            // turn off any previous requests to lmgr
            lm.removeUpdates(piLmgr);
        }

        // collect request parameters from the active policies
        Set<String> policies = PolicyStore.getActivePolicies(context, pe);
        // Merge rule: any policy needing network or GPS turns that source on, and each timing
        // value is the smallest positive one. Example: intervals 0, 5000 and 2000 give 2000, and
        // expirations 60000 and 30000 give 30000.
        for (String policyName : policies) {
            Policy policy = PolicyFactory.getPolicy(context, policyName);
            if (policy != null) {
                // Once one policy has asked for network, later policies are not asked again. The
                // same short-circuit applies to GPS.
                if (!enableNetwork && policy.needsNetworkLocation(context, pe)) {
                    enableNetwork = true;
                }

                if (!enableGPS && policy.needsGpsLocation(context, pe)) {
                    enableGPS = true;
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                }

                // duration - shortest positive value
                long durationCandidate = policy.getExpirationDuration(context);
                if (durationCandidate > 0 && (durationCandidate < expDuration || expDuration == 0)) {
                    expDuration = durationCandidate;
                }

                // interval
                long intervalCandidate = policy.getInterval(context);
                if (intervalCandidate > 0 && (intervalCandidate < interval || interval == 0)) {
                    interval = intervalCandidate;
                }

                long fastestIntervalCandidate = policy.getFastestInterval(context);
                if (fastestIntervalCandidate > 0 && (fastestIntervalCandidate < fastestInterval || fastestInterval == 0)) {
                    fastestInterval = fastestIntervalCandidate;
                }
            }
        }

        // Without permission, nothing is registered and the stop block below is skipped as well.
        // The permission notification is shown only while the user is authorized, and cleared
        // otherwise.
        if (!BatteryUtils.hasLocationPermission(context)) {
            Logger.debug(TAG, "Location permission is denied");

            // Show or clear the permission notification
            if (SettingsPrefs.isAuthorized(context)) {
                ActivityTypes.showPermissionNotification(context);
            } else {
                ActivityTypes.cancelPermissionNotification(context);
            }
        } else {
            ActivityTypes.cancelPermissionNotification(context);

            // Fused path: used while fusedEnabled is true and at least one source is needed.
            if (fusedEnabled && (enableNetwork || enableGPS)) {
                /**
                 * FUSED LOCATION - gps and network
                 */
                // Prevent divide by zero
                if (expDuration <= 0) {
                    // Defaults for values no policy gave: 75000 ms duration, and 3000 ms for both
                    // interval and fastest interval.
                    expDuration = 75000L;
                    DebugLog.logInfo(TAG, "Setting the location request duration to default " +
                            expDuration);
                }

                if (interval <= 0) {
                    interval = 3000L;
                    DebugLog.logInfo(TAG, "Setting the location request interval to default " +
                            interval);
                }

                if (fastestInterval <= 0) {
                    fastestInterval = 3000L;
                    DebugLog.logInfo(TAG, "Setting the location request fastest interval to default" +
                            " " + fastestInterval);
                }

                // num of updates = duration / fastest interval
                int numUpdates = (int) (expDuration / fastestInterval);

                try {
                    // A fastest interval longer than the duration gives 0, for example 60000 /
                    // 90000, and that becomes 25.
                    if (numUpdates <= 0) {
                        numUpdates = 25;
                    }

                    // The exception goes to the catch below, which turns off fusedEnabled. The
                    // LocationManager branch is not taken in this same call. It applies from the
                    // next recomputation.
                    if (FusedLocationClient.isConnectionFailing(context)) {
                        // service not connected
                        throw new IllegalStateException("FusedLocation connection failing");
                    }

                    // Logging time for push location workflow debugging feature
                    logStartSampling(context);

                    // run a foreground service while sampling when required
                    if (ActivityTypes.needsForegroundService(context)) {
                        // When a foreground service is needed, it is stopped while driving or
                        // while the app is in the foreground. Otherwise it is started with the
                        // request duration as its timeout.
                        Intent fgService = new Intent(context, ForegroundNotificationService.class);
                        if (SettingsPrefs.getBoolean(context, "PrefDriveActive", false) ||
                                SettingsPrefs.getBoolean(context, "isForeground", false)) {
                            context.stopService(fgService);
                        } else {
                            // The service gets the same expiration the request uses, so it runs
                            // about as long as the sampling.
                            fgService.putExtra("timeout", expDuration);
                            context.startForegroundService(fgService);
                        }
                    }

                    // The merged values go into a single fused request tied to piFused. That
                    // intent fires FUSED_ACTION back into onReceive.
                    LocationRequest request = LocationRequest.create()
                            .setPriority(priority)
                            .setFastestInterval(fastestInterval)
                            .setInterval(interval)
                            .setExpirationDuration(expDuration)
                            .setNumUpdates(numUpdates);

                    // Because piFused is the same token each time, this request replaces the one
                    // from the previous recomputation.
                    FusedLocationClient.requestLocationUpdates(context, new FusedLocationClient.FusedRequest(piFused, request));
                    DebugLog.logEvent(TAG, request.toString());
                } catch (IllegalStateException e) {
                    // Disabling here sends all later recomputations and location handling in this
                    // process down the LocationManager path.
                    fusedEnabled = false;

                    Logger.debug(TAG, "FusedLocation error, disabling", e);
                    DebugLog.logEvent(TAG, "FusedLocation error, disabling");
                    Analytics.trackEvent("fused-error-disabling");
                }
            } else {
                /**
                 * LocationManager requests when fused location is disabled
                 */
                if (enableNetwork || enableGPS) {
                    // enable network location if we can
                    if (enableNetwork) {
                        try {
                            // Network updates are requested every 3000 ms with no minimum
                            // distance. requestLocationUpdates throws IllegalArgumentException
                            // when the provider does not exist, and that leads to the fallback.
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 0.0F, piLmgr);
                            DebugLog.logEvent(TAG, "Provider: Requesting loc with Location Manager");
                        } catch (IllegalArgumentException e) {
                            Logger.debug(TAG, "network provider unavailable ", e);
                            DebugLog.logEvent(TAG, "Network provider unavailable ");
                            // fall back to the best enabled provider
                            Criteria criteria = new Criteria();
                            // The fallback picks the best enabled provider with coarse accuracy
                            // and low power, and asks it for updates every 1200 ms.
                            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                            criteria.setPowerRequirement(Criteria.POWER_LOW);
                            // If no enabled provider matches, this is only logged, and the GPS
                            // request below is still made.
                            final String bestProvider = lm.getBestProvider(criteria, true);
                            if (bestProvider == null) {
                                DebugLog.logEvent(TAG, "unable to find criteria");
                            } else {
                                lm.requestLocationUpdates(bestProvider, 1200L, 0, piLmgr);
                            }
                        }
                    }

                    // enable gps location
                    if (enableGPS) {
                        try {
                            // GPS updates are requested every 1500 ms with no minimum distance. If
                            // GPS does not exist, the best enabled fine-accuracy provider is asked
                            // at the same rate.
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500L, 0.0F, piLmgr);
                            DebugLog.logEvent(TAG, "Provider: Requesting loc with GPS");
                        } catch (IllegalArgumentException e) {
                            Logger.debug(TAG, "gps provider unavailable ", e);
                            DebugLog.logEvent(TAG, "Gps provider unavailable ");
                            // This fallback asks for accuracy only, with no power requirement,
                            // unlike the network fallback.
                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            final String bestProvider = lm.getBestProvider(criteria, true);
                            if (bestProvider == null) {
                                // As with the network fallback, having no enabled provider is
                                // only logged.
                                DebugLog.logEvent(TAG, "unable to find criteria");
                            } else {
                                lm.requestLocationUpdates(bestProvider, 1500L, 0, piLmgr);
                            }
                        }

                        Logger.verbose(TAG, "enabling gps location");
                        DebugLog.logEvent(TAG, "Enabling gps location");
                    }
                }
            }

            // Stop updates
            if (!enableNetwork && !enableGPS) {
                // Disable foreground service on 8.0
                if (fusedEnabled) {
                    try {
                        // When no policy needs location: SDK versions above 25 stop the foreground
                        // service, then the fused updates are removed and the client disconnects.
                        // An IllegalStateException from the fused calls is ignored.
                        if (Build.VERSION.SDK_INT > 25) {
                            Intent fgService = new Intent(context, ForegroundNotificationService.class);
                            context.stopService(fgService);
                        }
                        // cancel location update listener using pending intent
                        FusedLocationClient.removeLocationUpdates(context, piFused);
                        FusedLocationClient.disconnect(context);
                        DebugLog.logInfo(TAG, "Removing location request as no policy needs it");
                    } catch (IllegalStateException e) {
                        // ignored: the fused client is not connected
                    }
                }
                // Runs on both paths when nothing is needed, and invalidates the LocationManager
                // PendingIntent.
                piLmgr.cancel();
            }
        }
    }

    // endregion Request location updates

    // region Reset/cancel policies

    static void resetPolicies(Context context) {
        // Calls reset on each active policy. resetPolicy below calls forceReset on one named
        // policy, whether or not it is active.
        Set<String> set = PolicyStore.getActivePolicies(context, null);

        for (String policy : set) {
            Policy policyInstance = PolicyFactory.getPolicy(context, policy);
            if (policyInstance != null) {
                policyInstance.reset(context);
            }
        }
    }

    /**
     * If the factory has no policy with this tag, nothing happens.
     */
    public static void resetPolicy(Context context, String tag) {
        Policy policyInstance = PolicyFactory.getPolicy(context, tag);
        if (policyInstance != null) {
            policyInstance.forceReset(context);
        }
    }

    public static void scheduleAlarm(Context context, String tag, long trigger) {
        // trigger is a delay in ms, added to the time since boot, which a wall-clock change does
        // not move. Example: elapsed 1,000,000 and trigger 60000 give an alarm at 1,060,000.
        long now = SystemClock.elapsedRealtime();
        LocationAlarmManager.scheduleAlarm(context, now + trigger, tag);
    }

    public static void cancelAlarm(Context context, String tag) {
        LocationAlarmManager.cancelAlarm(context, tag);
    }

    static float getBatteryLevel(Context context) {
        float batteryLevel = BatteryUtils.getBatteryLevel(context);
        // Levels below 10 are only logged as low. The value is returned as it was read.
        if (batteryLevel < 10) {
            Logger.verbose(TAG, "getBatteryLevelOrCharging: detected low level of " + batteryLevel + "%");
            DebugLog.logEvent(TAG, "GetBatteryLevelOrCharging, low level: " + batteryLevel + "%");
        }

        return batteryLevel;
    }

    // endregion Reset/cancel policies

    // --------------------------------------Communication with the server-----------------------------------------------------------

    /**
     * send a location update request to the server
     *
     * @param context the context
     * @param policy  the policy that is sending the location to server
     * @param location extra parameters sent with the location
     */
    public static void sendLocation(Context context, String policy, Bundle location) {
        // Without authorization it only tracks an event. Otherwise it reads the snapshot, ssid and
        // location count through one editor and commits before deciding. If there is no snapshot,
        // nothing is sent.
        if (!SettingsPrefs.isAuthorized(context)) {
            DebugLog.logEvent(TAG, "Authorization string is NULL");
            Analytics.trackEvent("location-auth-empty", new String[0]);
        } else {
            PolicyStore.PolicyEditor editor = new PolicyStore.PolicyEditor(context);
            PolicyStore.LocationSnapshot snapshot = PolicyStore.getLocationSnapshot(context, editor);

            // get latest location
            Location locationSnapshot = snapshot.location;
            String ssid = snapshot.ssid;
            int count = PolicyStore.getLocationCount(context, editor);
            editor.commit(context);

            if (locationSnapshot != null) {
                // A snapshot older than 15 minutes (900000 ms) is not sent. For example, at age
                // 1,000,000 the base policies are ensured and the update policy is started to get
                // a fresh fix.
                long age = System.currentTimeMillis() - locationSnapshot.getTime();
                if (age > 15 * 60 * 1000) {
                    // Last stored location is too old. Schedule new location.
                    String logMsg = "Last location point in DB was too old, age = " + age + ". Scheduling " +
                            "a new location update through UpdateOncePolicy";
                    Logger.debug(TAG, logMsg);
                    DebugLog.logEvent(TAG, logMsg);
                    ensureBasePolicies(context.getApplicationContext());
                    startPolicy(context.getApplicationContext(), UPDATE_TAG);
                } else {
                    // include local data into location bundle
                    if (location == null) {
                        // A null bundle from the caller is replaced so the local count and ssid
                        // can still be attached.
                        location = new Bundle();
                    }
                    location.putString("lcount", Integer.toString(count));
                    location.putString("ssid", ssid);

                    // fence_violation defaults to an empty string and shutdown defaults to false.
                    // Both feed the log line and the batch request.
                    String fenceViolation = "";
                    if (location.containsKey("fence_violation")) {
                        fenceViolation = location.getString("fence_violation");
                    }

                    boolean isShutDown = false;
                    if (location.containsKey("shutdown")) {
                        isShutDown = location.getBoolean("shutdown");
                    }

                    DebugLog.logLocation(TAG, locationSnapshot, ssid, policy, fenceViolation, "", "sendLoc",
                            isShutDown ? "SENDING LOCATION TO SERVER, DEVICE ABOUT TO SHUTDOWN." : "SENDING LOCATION TO SERVER.");
                    // The batch path gets individual fields and not the bundle. So lcount and any
                    // other bundle keys go only through SendLocationService.
                    if (Features.isEnabledForActiveCircle(context, "locationBatch")) {
                        sendLocationBatch(context, locationSnapshot, policy, ssid, fenceViolation, isShutDown);
                    } else {
                        // The push-workflow timing chain ends here, and only on the non-batch
                        // path.
                        logServerRequestQueued(context);
                        SendLocationService.startSendLocation(context, locationSnapshot, policy, location, true);
                        if (Features.isEnabledForAnyCircle(context, "movementPolicy2")) {
                            LocationDatabase2 locationDatabase2 = new LocationDatabase2(context);
                            locationDatabase2.insertLocation(locationSnapshot);
                            locationDatabase2.close();
                        }
                    }
                }
            }
        }
    }

    private static void sendLocationBatch(Context context,
                                          Location location,
                                          String policy,
                                          String ssid,
                                          String fenceViolation,
                                          boolean isShutDown) {
        // Metadata is enqueued with the fix time only when it is non-empty and a location exists.
        // A JSONException from building it is reported, and nothing is sent.
        LocationBatcher.BatchRequest batchRequest = new LocationBatcher.BatchRequest(location, policy,
                ssid, fenceViolation, isShutDown);
        try {
            HashMap<String, String> metadata = LocationBatcher.buildMetadata(context, batchRequest);
            if (null != metadata && null != location && metadata.size() > 0) {
                LocationBatchingService.enqueueBatch(context, metadata, location.getTime());
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Grab a location point using location controller and add it to the JSON
     * object
     *
     * @param context the context
     * @param jsonObj The JSON Object to add data to
     * @return the geo parameter for a location newer than the last one sent, or null
     */
    public static String addLocationMetadata(Context context, JSONObject jsonObj) {
        // Returns a geo string only when the stored fix is newer than the time of the previous
        // run. Otherwise it returns null. Without permission it returns null and leaves jsonObj
        // unchanged.
        String locationData = null;

        context = context.getApplicationContext();
        // The application context is used both for the sticky broadcast and for the metadata call.
        if (!BatteryUtils.hasLocationPermission(context)) {
            Logger.debug(TAG, "Location permission denied");
        } else {

            // get latest location snapshot
            PolicyStore.LocationSnapshot snapshot = PolicyStore.getLocationSnapshot(context, null);
            // get latest location
            Location locationSnapshot = snapshot.location;

            String ssid = snapshot.ssid;
            String lMode = snapshot.lMode;

            if (locationSnapshot != null) {
                // Registering a null receiver only returns the current sticky intent, if there is
                // one. When there is none, a new intent with the same action is made so the
                // timestamp can be stored.
                final Intent readSAE = context.registerReceiver(null, new IntentFilter(context.getPackageName() +
                        LOCATION_STICKY_INTENT));

                Intent stickyAccessibilityEvent;
                if (readSAE != null) {
                    stickyAccessibilityEvent = readSAE;
                } else {
                    stickyAccessibilityEvent = new Intent(context.getPackageName() + LOCATION_STICKY_INTENT);
                }

                // Send this location point as geo parameter only if locationSnapshot is newer than one sent before
                long lastTestedTimestamp = stickyAccessibilityEvent.getLongExtra("LOCATION_DISPATCH_CURLOC", Long.MIN_VALUE);

                // The stored value is the wall-clock time of the last run, not a fix time, and it
                // starts at Long.MIN_VALUE. Example: a run at time 1000 stores 1000, so a fix
                // dated 900 is not returned on the next call.
                if (locationSnapshot.getTime() > lastTestedTimestamp) {
                    StringBuilder geoParam = new StringBuilder();
                    // Format: geo:lat,lon,alt;lmode=<mode, or fore when none>;u=<accuracy>.
                    // Example: 37.5, -122.1, 10.0, no mode and accuracy 20.0 give
                    // "geo:37.5,-122.1,10.0;lmode=fore;u=20.0".
                    geoParam.append("geo:")
                            .append(locationSnapshot.getLatitude()).append(",")
                            .append(locationSnapshot.getLongitude()).append(",")
                            .append(locationSnapshot.getAltitude())
                            .append(";lmode=").append(lMode == null ? "fore" : lMode)
                            .append(";u=").append(locationSnapshot.getAccuracy());

                    locationData = geoParam.toString();
                }

                // save in sticky broadcast the last time we sent a point
                if (BatteryUtils.canSendStickyBroadcast(context)) {
                    // The timestamp is refreshed on every run that has a fix, whether or not a geo
                    // string was returned.
                    stickyAccessibilityEvent.putExtra("LOCATION_DISPATCH_CURLOC", System.currentTimeMillis());
                    context.sendStickyBroadcast(stickyAccessibilityEvent);
                }

            }

            try {
                // Runs even when there is no stored fix, and then marks the payload with fore=1. A
                // JSONException is only logged.
                LocationController.addLocationData(context, locationSnapshot, jsonObj, ssid);

                jsonObj.put("fore", "1");
            } catch (JSONException e) {
                Logger.debug(TAG, "JSON exception when adding location metadata", e);
                DebugLog.logEvent(TAG, "JSON exception when adding location metadata");
            }
        }

        // The JSON object has been filled by now. The returned string is extra and may be null.
        return locationData;
    }

}
