/*
 * Starts AddPlaceActivity from the place-alerts settings screen as a plain start, with no extras
 * and no result requested.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.zonealerts.AddPlaceActivity;

/** "Add a place" when there is no place to alert about. */
class AddPlaceClickListener implements View.OnClickListener {
    private final PlaceAlertsSettingsActivity activity;

    AddPlaceClickListener(PlaceAlertsSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AddPlaceActivity.class));
    }
}
