/*
 * Revalidates the password after each change. It sets the activity's allSet flag, which
 * EditorActionListener reads, and passes the flag to updateValidation.
 */
package com.miritec.android.fue.personalized_invites;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A password of six characters or more will do.
 */
class PasswordTextWatcher implements TextWatcher {
    static final int MIN_PASSWORD_LENGTH = 6;
    private final PersonalizedInviteeActivity activity;

    PasswordTextWatcher(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable password) {
        // Only the character count matters: five gives false and six gives true. An emptied field
        // gives false.
        activity.allSet = password.length() >= MIN_PASSWORD_LENGTH;
        activity.updateValidation(activity.allSet);
    }
}
