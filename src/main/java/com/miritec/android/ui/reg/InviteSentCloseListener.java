/*
 * Closes the invite-sent screen with RESULT_OK, so the screen that started it under REQUEST_JOIN
 * learns the flow has ended. No API call is made here.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.view.View;

/**
 * The invite-sent screen's close button: registration is done until the mailed link is used.
 */
class InviteSentCloseListener implements View.OnClickListener {
    private final InviteSentActivity activity;

    InviteSentCloseListener(InviteSentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
