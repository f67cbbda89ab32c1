/*
 * Opens the system content picker filtered to images. The choice comes back to
 * EditFamilyMemberActivity's result handling under request code 107, which must match what the
 * editor expects.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.view.View;

/**
 * The member editor's photo: picks an image (request 107), which the editor then has cropped.
 */
class AvatarClickListener implements View.OnClickListener {
    private final EditFamilyMemberActivity activity;

    AvatarClickListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 107);
    }
}
