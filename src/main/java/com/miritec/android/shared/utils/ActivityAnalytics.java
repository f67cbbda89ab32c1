/*
 * Logs screen starts and stops by class name, and on start asks the in-app message manager to show
 * a waiting message when the screen allows it.
 */
package com.miritec.android.shared.utils;

import android.app.Activity;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.miritec.android.shared.ui.InAppMessageHost;

/**
 * Screen starts and stops of the base activity; a started screen that hosts in-app messages asks
 * for one to be shown.
 */
public final class ActivityAnalytics {
    private static final String TAG = "ActivityAnalytics";

    private ActivityAnalytics() {
    }

    public static void trackStart(Activity activity, InAppMessageHost host) {
        Logger.verbose(TAG, "start " + activity.getClass().getSimpleName());
        // host is used without a null check, so callers must always pass one.
        if (host.shouldShowInAppMessage()) {
            AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
        }
    }

    public static void trackStop(Activity activity) {
        Logger.verbose(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
