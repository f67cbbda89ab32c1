/*
 * Contract for the object that holds drive-analysis settings and SDK state. A caller inits it with
 * a context, feeds it the user and the analysis toggle, asks whether the SDK should start or is
 * running, and finally releases it.
 */
package com.miritec.android.driver_behavior.delegate;

import android.content.Context;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;

/**
 * The drive-analysis settings and SDK state that DriverBehaviorService leaves to it when the
 * dvbServiceRefactor feature is on.
 */
public interface DriverBehaviorDelegate {

    /** Where the delegate's log lines go. */
    interface LogListener {
        void log(String msg);
    }

    /** Whether the driver behavior feature is on for any of the user's circles. */
    static boolean isDriverBehaviorEnabled(Context context) {
        return Features.isEnabledForAnyCircle(context, Features.FEATURE_DVB_DRIVER_BEHAVIOR);
    }

    /**
     * DriverBehaviorDelegateImpl answers shouldStartSdk with false until this has run and again
     * after release.
     */
    void init(Context context);

    void release();

    /** Takes the user's drive-analysis status as the analysis setting. */
    void updateUser(User user, boolean isEnabled);

    void setAnalysisEnabled(boolean enabled);

    boolean shouldStartSdk();

    boolean isSdkEnabled();
}
