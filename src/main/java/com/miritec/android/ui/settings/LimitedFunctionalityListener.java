/*
 * A click opens OtherPhoneTrackActivity through the member screen's createIntent; nothing about
 * the member on screen is passed along.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.ui.addmember.other.OtherPhoneTrackActivity;

/** A phone without the app can still be tracked: sets that up. */
class LimitedFunctionalityListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    LimitedFunctionalityListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(activity.createIntent(OtherPhoneTrackActivity.class));
    }
}
