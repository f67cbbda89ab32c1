/*
 * Passes a click on to the activity's signUp and checks nothing itself, unlike the keyboard path,
 * which waits for allSet.
 */
package com.miritec.android.fue.personalized_invites;

import android.view.View;

/**
 * "Continue": signs up with the password typed.
 */
class ContinueClickListener implements View.OnClickListener {
    private final PersonalizedInviteeActivity activity;

    ContinueClickListener(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.signUp();
    }
}
