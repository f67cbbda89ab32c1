/*
 * Finishes the requested screen with RESULT_OK, so the screen that started it for request 104 gets
 * a success result back.
 */
package com.miritec.android.ui.addmember.other;

import android.app.Activity;
import android.view.View;

/** Done: the tracking was requested (RESULT_OK). */
class RequestedCloseListener implements View.OnClickListener {
    private final OtherPhoneRequestedActivity activity;

    RequestedCloseListener(OtherPhoneRequestedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
