/*
 * Implements the delegate over SharedPreferences and the SDK interface. init keeps the application
 * context, and setAnalysisEnabled writes the flag and logs it. shouldStartSdk combines that flag
 * with the context, feature and session checks. Log lines carry the time from the injected
 * TimeUtils.
 */
package com.miritec.android.driver_behavior.delegate;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.driver_behavior.DriverBehavior;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.utils360.TimeUtils;

/**
 * Keeps the analysis setting in the driver behavior preferences and reads the SDK state from the
 * SDK itself. An analysis setting never written counts as on.
 */
public class DriverBehaviorDelegateImpl implements DriverBehaviorDelegate {
    private static final String PREF_KEY_DRIVING_ANALYSIS_ENABLED = "PREF_SELF_DRIVING_ANALYSIS";

    private final LogListener logListener;
    private final SharedPreferences prefs;
    private final DriverBehavior.SdkInterface sdkInterface;
    private final TimeUtils timeUtils;
    private Context context;

    public DriverBehaviorDelegateImpl(LogListener logListener, SharedPreferences prefs,
                                      DriverBehavior.SdkInterface sdkInterface, TimeUtils timeUtils) {
        this.logListener = logListener;
        this.prefs = prefs;
        this.sdkInterface = sdkInterface;
        this.timeUtils = timeUtils;
    }

    public static boolean isAnalysisEnabled(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, true);
    }

    @Override
    public void init(Context context) {
        // The application context outlives any activity or service passed in, so holding it until
        // release keeps neither of those alive.
        this.context = context.getApplicationContext();
        logListener.log("delegate initialised at " + timeUtils.currentTimeMillis());
    }

    @Override
    public void release() {
        // Clearing the context makes shouldStartSdk return false until init runs again.
        context = null;
    }

    @Override
    public void updateUser(User user, boolean isEnabled) {
        if (user != null) {
            // A null user leaves the preferences untouched; otherwise
            // DriverBehaviorService.updateSelfDrivingPref writes through a fresh editor.
            DriverBehaviorService.updateSelfDrivingPref(user, prefs.edit());
        }
    }

    @Override
    public void setAnalysisEnabled(boolean enabled) {
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so a following shouldStartSdk reads it.
        prefs.edit().putBoolean(PREF_KEY_DRIVING_ANALYSIS_ENABLED, enabled).apply();
        logListener.log("analysis enabled: " + enabled + " at " + timeUtils.currentTimeMillis());
    }

    /** Needs init, the feature, a signed-in user and the analysis setting on. */
    @Override
    public boolean shouldStartSdk() {
        // The checks run in order and stop at the first false, so with no context neither the
        // feature nor the session is consulted.
        return context != null && DriverBehaviorDelegate.isDriverBehaviorEnabled(context)
                && SessionManager.getInstance(context).getUser() != null && isAnalysisEnabled(context, prefs);
    }

    @Override
    public boolean isSdkEnabled() {
        return sdkInterface.isRunning();
    }
}
