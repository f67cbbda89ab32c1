/*
 * Sends a person the invitation is not for to the intro, and finishes this activity so that Back
 * does not lead to the invite again.
 */
package com.miritec.android.fue.personalized_invites;

import android.view.View;

/**
 * "I'm not …": the invitation is someone else's, so the ordinary start follows.
 */
class NotMeClickListener implements View.OnClickListener {
    private final PersonalizedInviteeActivity activity;

    NotMeClickListener(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openIntro();
        activity.finish();
    }
}
