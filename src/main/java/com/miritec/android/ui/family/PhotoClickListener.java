/*
 * Opens the system content picker limited to images; the choice returns to the form's
 * onActivityResult under request code 107.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.view.View;

/**
 * The invite form's photo: picks an image (request 107), which the form then has cropped.
 */
class PhotoClickListener implements View.OnClickListener {
    private final AddFamilyActivity activity;

    PhotoClickListener(AddFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 107);
    }
}
