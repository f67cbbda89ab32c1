/*
 * Lets the keyboard action run the same signUp as the Continue button, gated by the activity's
 * allSet flag that PasswordTextWatcher keeps.
 */
package com.miritec.android.fue.personalized_invites;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's done key signs up, once the password will do.
 */
class EditorActionListener implements TextView.OnEditorActionListener {
    private final PersonalizedInviteeActivity activity;

    EditorActionListener(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks the action handled. While the password is too short, false leaves
        // the action to the text view's default handling.
        if (activity.allSet) {
            activity.signUp();
            return true;
        }
        return false;
    }
}
