/*
 * Opens the system content picker filtered to images. The chosen image comes back to
 * CreateAccountActivity's result handling under request code 107, and the listener keeps no state
 * beyond the activity.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.view.View;

/**
 * The sign-up form's photo: picks an image (request 107), which the form then has cropped.
 */
class AvatarClickListener implements View.OnClickListener {
    private final CreateAccountActivity activity;

    AvatarClickListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 107);
    }
}
