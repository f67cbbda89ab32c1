/*
 * Stores a Location taken from the "EXTRA_LOCATION_DATA" extra in one of three places, chosen by
 * the action suffix. Filtered samples, with the SSID and mode extras, go through PolicyStore into
 * LocationDatabase. Sent samples are inserted into LocationDatabase2, and raw samples go to
 * LocationStore. Intents with no action, an unreadable extra or no location are logged and
 * dropped, and actions that match none of the suffixes do nothing.
 */
package com.miritec.android.location.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.miritec.android.location.database.LocationDatabase;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.location.utils.LocationStore;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.Logger;

public class DatabaseReceiver extends BroadcastReceiver {
    private final String tag = DatabaseReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( (intent == null) || (intent.getAction() == null) ) {
            Logger.error(tag, "Failed to get a valid intent");
            return;
        }

        String intentAction = intent.getAction();
        Location location = null;
        try {
            // Unmarshalling the parcelable can throw; the error is logged and the broadcast
            // dropped.
            location = intent.getParcelableExtra("EXTRA_LOCATION_DATA");
        } catch (Exception ex) {
            DebugLog2.log(context, tag, "Unable to get location from intent " + ex.getMessage());
            return;
        }

        // Make sure we have a valid location
        if(location == null) {
            Logger.error(tag, "Failed to extract location");
            return;
        }

        Logger.debug(tag, "Location=" + location);

        if(intentAction.endsWith(".SharedIntents.ACTION_SAVE_FILTERED_SAMPLE_TO_LEGACY_DATABASE")) {
            // Either extra may be null when absent, and it is passed on unchanged.
            String ssid = intent.getStringExtra("EXTRA_SSID_DATA");
            String lmode = intent.getStringExtra("EXTRA_LMODE_DATA");

            // Each helper is opened for a single broadcast and closed right after its write.
            LocationDatabase locationDB = new LocationDatabase(context);
            PolicyStore.saveFilteredLocation(locationDB, location, ssid, lmode);
            locationDB.close();
        } else if(intentAction.endsWith(".SharedIntents.ACTION_SAVE_SENT_SAMPLE_TO_LEGACY_DATABASE")) {
            LocationDatabase2 locationDB = new LocationDatabase2(context);
            locationDB.insertLocation(location);
            locationDB.close();
        } else if(intentAction.endsWith(".SharedIntents.ACTION_SAVE_RAW_SAMPLE_TO_LEGACY_DATABASE")) {
            LocationStore.saveRawLocation(context, location, false);
        }
    }
}
