/*
 * Turns app foreground and background transitions into broadcasts scoped to this package, and on
 * receipt passes them on to the session, location, map and circle components. It also reacts to
 * the system's package-replaced and locale-changed broadcasts. The static notify methods send the
 * broadcasts. onReceive is the single entry point and sends each action, matched by its suffix, to
 * its own private handler.
 */
package com.miritec.android.shared.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.services.UserService;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.location.LocationMonitor;
import com.miritec.android.map.MapIntents;

/**
 * Intent provider/receiver for application-level application lifecycle events
 */
public class AppStatusReceiver extends BroadcastReceiver {

    /**
     * Builds the action from the package name and limits delivery to this package with setPackage,
     * so other apps neither receive nor trigger it.
     */
    public static void notifyAppToForeground(Context context) {
        String packageName = context.getPackageName();
        // construct intent
        Intent intent = new Intent(packageName + ".Life360BaseApplication.ACTION_APP_TO_FOREGROUND");
        intent.setPackage(packageName);
        // send intent to application
        context.sendBroadcast(intent);
    }

    public static void notifyAppToBackground(Context context) {
        String packageName = context.getPackageName();
        // construct intent
        Intent intent = new Intent(packageName + ".Life360BaseApplication.ACTION_APP_TO_BACKGROUND");
        intent.setPackage(packageName);
        // send intent to application
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // get intent action
        String action = intent.getAction();
        // Matching uses endsWith, so the package prefix added by the notify methods is never
        // compared. The system actions also match, because a string ends with itself.
        if (action != null) {
            if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_FOREGROUND")) {
                // handle app entering foreground
                handleAppToForeground(context);
            } else if (action.endsWith(".Life360BaseApplication.ACTION_APP_TO_BACKGROUND")) {
                // handle app entering background
                handleAppToBackground(context);
            } else if (action.endsWith(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                handlePackageReplaced(context);
            } else if (action.endsWith(Intent.ACTION_LOCALE_CHANGED)) {
                handleLocaleChanged(context);
            }
        }
    }

    private void handleLocaleChanged(Context context) {
        UserService.updateLocale(context);
    }

    /**
     * Does nothing for a user who is not authenticated. Otherwise it reports metrics with the
     * current session, then tells the session manager about the foreground, then runs the
     * foreground tasks.
     */
    private void handleAppToForeground(Context context) {
        // check if user is authenticated
        if (User.isAuthenticated(context)) {
            // report metrics
            UserService.reportMetricsUser(context, SessionManager.getInstance(context).getSession());

            SessionManager.getInstance(context).onAppForeground();

            AppForegroundTasks.run(context);
        }
    }

    /**
     * Unlike the foreground path, this runs whether or not the user is authenticated.
     */
    private void handleAppToBackground(Context context) {
        // clear map flag
        MapIntents.active = false;

        SessionManager.getInstance(context).onAppBackground();
        LocationMonitor.onAppBackground();
    }

    private void handlePackageReplaced(Context context) {
        CircleManager.getInstance(context).onPackageReplaced();
    }
}
