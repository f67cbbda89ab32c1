/*
 * Starts AddFamilyActivity with no extras from the family list's menu. Returning true marks the
 * menu click as consumed, so the click does not go on to other menu handling.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.view.MenuItem;

import com.miritec.android.ui.family.AddFamilyActivity;

/**
 * The family list's add item: the invite form.
 */
class AddMemberListener implements MenuItem.OnMenuItemClickListener {
    private final FamilyPreferencesActivity activity;

    AddMemberListener(FamilyPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.startActivity(new Intent(activity, AddFamilyActivity.class));
        return true;
    }
}
