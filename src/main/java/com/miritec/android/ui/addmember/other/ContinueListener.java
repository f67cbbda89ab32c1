/*
 * Forwards the Continue tap to the track activity's TrackHandler, which reads and checks the phone
 * number and then sends the invite.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** "Continue": requests tracking the number typed in. */
class ContinueListener implements View.OnClickListener {
    private final OtherPhoneTrackActivity activity;

    ContinueListener(OtherPhoneTrackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.trackHandler.track();
    }
}
