/*
 * Passes a tap on the invite form's "no smartphone" option to the activity, which records and
 * shows that choice.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The invite form's "no smartphone" option.
 */
class NoSmartphoneButtonListener implements View.OnClickListener {
    private final AddFamilyActivity activity;

    NoSmartphoneButtonListener(AddFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectNoSmartphone();
    }
}
