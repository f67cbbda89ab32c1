/*
 * Passes a tap on the invite form's "has a smartphone" option to the activity's selectSmartphone.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The invite form's "has a smartphone" option.
 */
class SmartphoneButtonListener implements View.OnClickListener {
    private final AddFamilyActivity activity;

    SmartphoneButtonListener(AddFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectSmartphone();
    }
}
