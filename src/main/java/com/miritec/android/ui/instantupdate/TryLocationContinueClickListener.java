/*
 * Starts LocateUserAlert through the screen's createIntent() and then finishes
 * TryOnDemandLocation.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

import com.miritec.android.ui.addmember.other.LocateUserAlert;

/** "Try it": locates the member now. */
class TryLocationContinueClickListener implements View.OnClickListener {
    private final TryOnDemandLocation activity;

    TryLocationContinueClickListener(TryOnDemandLocation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(activity.createIntent(LocateUserAlert.class));
        // Finishing after the start keeps this offer out of the back stack, so going back from the
        // locate screen skips it.
        activity.finish();
    }
}
