/*
 * Starts AddFamilyActivity from the place-alerts settings screen as a plain start. It passes no
 * extras and requests no result, so this screen gets nothing back.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.view.View;

import com.miritec.android.ui.family.AddFamilyActivity;

/** "Add a member" when there is no one to alert about: the invite form. */
class AddMemberClickListener implements View.OnClickListener {
    private final PlaceAlertsSettingsActivity activity;

    AddMemberClickListener(PlaceAlertsSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, AddFamilyActivity.class));
    }
}
