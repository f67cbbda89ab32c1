/*
 * Toggles the password field between the activity's masking transformation and none, keeping the
 * cursor at the end and the label in step.
 */
package com.miritec.android.fue.personalized_invites;

import android.view.View;

import com.belroria.android.c.R;

/**
 * Shows the password typed, or hides it again.
 */
class HidePasswordClickListener implements View.OnClickListener {
    private final PersonalizedInviteeActivity activity;

    HidePasswordClickListener(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A null transformation means the text shows as typed, so any other value counts as
        // hidden.
        boolean hidden = activity.passwordField.getTransformationMethod() != null;
        activity.passwordField.setTransformationMethod(hidden ? null : activity.transformationMethod);
        // Puts the cursor back after the last character once the transformation is swapped, e.g.
        // at 8 for an eight-character password.
        activity.passwordField.setSelection(activity.passwordField.getText().length());
        // The label names the next action: once the password is shown, it offers to hide it.
        activity.hidePassword.setText(hidden ? R.string.hide_password : R.string.show_password);
    }
}
