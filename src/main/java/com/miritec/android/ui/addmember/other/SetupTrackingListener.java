/*
 * On tap, starts the track screen for result under request 104 from the congratulations screen,
 * with an intent built by that activity's createIntent, so the result returns to that activity.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** Sets up tracking the member's phone (request 104). */
class SetupTrackingListener implements View.OnClickListener {
    private final OtherPhoneCongratulationsActivity activity;

    SetupTrackingListener(OtherPhoneCongratulationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(activity.createIntent(OtherPhoneTrackActivity.class), 104);
    }
}
