/*
 * Opens the supported-carrier alert from the could-not-locate alert on tap, with an intent built
 * by that alert's createIntent, and leaves the could-not-locate alert open beneath it.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** The last tip's link: which carriers can locate a phone without the app. */
class BulletClickListener implements View.OnClickListener {
    private final CouldNotLocateAlert alert;

    BulletClickListener(CouldNotLocateAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        alert.startActivity(alert.createIntent(OtherPhoneSupportedCarrierAlert.class));
    }
}
