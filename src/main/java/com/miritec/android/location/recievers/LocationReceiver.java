/*
 * Forwards location-related broadcasts to EventController as a service start, copying the action
 * and all extras unchanged. Two gates drop the broadcast first: a feature flag enabled for any
 * circle, and a logged-out state unless AuthStateManager allows the intent while unauthenticated.
 */
package com.miritec.android.location.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.miritec.android.auth.AuthStateManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.location.controllers.EventController;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.Logger;

public class LocationReceiver extends BroadcastReceiver {
    final String logTag = "LocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Features.isEnabledForAnyCircle(context, "locationV2LocationReceiverDisable")) {
            Logger.logInfo(logTag, "locationV2LocationReceiverDisable enabled, Ignoring intent - " + intent);
            return;
        }

        // The intent is dropped only when the user is logged out and the intent is also not
        // allowed in the unauthenticated state.
        if (!SettingsPrefs.isLoggedIn(context) &&
                !AuthStateManager.isIntentAllowed(context, intent, AuthStateManager.UNAUTHENTICATED)) {
            Logger.logInfo(logTag, "Not logged in, Ignoring intent - " + intent);
            return;
        }

        Intent eventIntent = new Intent(context, EventController.class);

        final String action = intent.getAction();
        eventIntent.setAction(action);
        // Extras are copied only when present, so an intent without extras yields an
        // EventController intent with just the action.
        if (intent.getExtras() != null) {
            eventIntent.putExtras(intent.getExtras());
        }

        // Heartbeat and geofence actions start EventController in the foreground on API 26+.
        if ((action.endsWith(".SharedIntents.ACTION_HEARTBEAT_TIMER") ||
                action.endsWith(".geofence.INNER_GEOFENCE") ||
                action.endsWith(".geofence.OUTER_GEOFENCE")) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // startForegroundService obliges the started service to call startForeground promptly;
            // every other action, and every action below API 26, uses a plain startService.
            context.startForegroundService(eventIntent);
        } else {
            context.startService(eventIntent);
        }
    }
}
