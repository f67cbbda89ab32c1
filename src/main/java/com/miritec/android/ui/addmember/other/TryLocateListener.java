/*
 * Passes the Try to locate now tap to the requested screen's PhoneHandler, which starts the locate
 * alert for result.
 */
package com.miritec.android.ui.addmember.other;

import android.view.View;

/** "Try to locate now". */
class TryLocateListener implements View.OnClickListener {
    private final OtherPhoneRequestedActivity activity;

    TryLocateListener(OtherPhoneRequestedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.phoneHandler.tryLocate();
    }
}
