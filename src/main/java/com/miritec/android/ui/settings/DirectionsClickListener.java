/*
 * Opens a maps directions URL with the member's last latitude and longitude as the destination.
 * With no location the tap does nothing.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.miritec.android.map.models.MapLocation;

/** "Directions": driving directions to where the member was last seen. */
class DirectionsClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;
    private final MapLocation location;

    DirectionsClickListener(MemberPreferencesActivity activity, MapLocation location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    public void onClick(View v) {
        if (location != null) {
            // The coordinates are joined by string concatenation; for example, 37.5 and -122.25
            // give daddr=37.5,-122.25. The ACTION_VIEW intent lets the system choose the app that
            // handles it.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude())));
        }
    }
}
