/*
 * Sends a GET_CONTENT intent for any image type under request code 107, so the user can pick from
 * any app offering images; the result returns to ResendInviteActivity.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.view.View;

/**
 * The resend form's photo: picks an image (request 107), which the form then has cropped.
 */
class AvatarClickListener implements View.OnClickListener {
    private final ResendInviteActivity activity;

    AvatarClickListener(ResendInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 107);
    }
}
