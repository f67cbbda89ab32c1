/*
 * Handles geofencing events delivered for the inner and outer buffer geofences. An event with an
 * error is logged; an enter or exit transition logs each triggering geofence with its buffer label
 * and then broadcasts a request for one location update; any other transition is logged as
 * invalid. The buffer label comes only from the suffix of the intent action.
 */
package com.miritec.android.location.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.miritec.android.location.utils.ActivityTypes;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.Logger;

import java.util.List;

/**
 * Broadcast receiver to receive intents for buffer geofence triggers.
 */
public class GeofenceViolationReceiverForLegacy extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // The error path logs to both the error logger and the debug log and requests no update.
        if (geofencingEvent.hasError()) {
            String errorMessage = ActivityTypes.getErrorString(geofencingEvent);
            Logger.logError("GeofenceViolationReceiverForLegacy", errorMessage);
            DebugLog2.log(context, "GeofenceViolationReceiverForLegacy", errorMessage);
        } else {
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Only enter and exit lead to an update; any other transition value falls to the
            // invalid-transition log below.
            if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) ||
                    (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {

                // Remains empty when the action matches neither suffix, and the update is still
                // requested.
                String bufferName = "";
                if (intent.getAction().endsWith(".geofence.INNER_GEOFENCE")) {
                    bufferName = "inner";
                } else if (intent.getAction().endsWith(".geofence.OUTER_GEOFENCE")) {
                    bufferName = "outer";
                }

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                // Logs every triggering geofence's request id together with the same transition
                // and buffer label.
                for (Geofence geofence : triggeringGeofences) {
                    DebugLog2.log(context, "GeofenceViolationReceiverForLegacy",
                            "Geofence ID triggered = " + geofence.getRequestId() +
                                    ", transition = " + geofenceTransition +
                                    ", buffer GF = " + bufferName);
                }
                // One broadcast is sent per event, however many geofences triggered it.
                context.sendBroadcast(IntentFactory.createIntent(context, ".location.START_ONE_UPDATE"));
            } else {
                Logger.logError("GeofenceViolationReceiverForLegacy", "Invalid Geofence transition");
            }
        }
    }
}
