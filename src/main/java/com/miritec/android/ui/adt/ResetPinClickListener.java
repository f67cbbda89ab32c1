/*
 * Reopens PIN creation with EXTRA_RESET set, so the new PIN's hash overwrites the stored one and
 * home-place setup is skipped afterwards.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.view.View;

/**
 * Chooses a new PIN.
 */
class ResetPinClickListener implements View.OnClickListener {
    private final ADTSettingsActivity activity;

    ResetPinClickListener(ADTSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, ADTCreatePinActivity.class).putExtra(ADTCreatePinActivity.EXTRA_RESET, true));
    }
}
