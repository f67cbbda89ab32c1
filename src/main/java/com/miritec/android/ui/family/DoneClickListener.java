/*
 * Ends the invitation flow from the sent screen by reporting RESULT_OK to the screen that started
 * it and then closing.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.view.View;

/**
 * The sent screen's done button: the invitation flow ends.
 */
class DoneClickListener implements View.OnClickListener {
    private final InviteSentActivity activity;

    DoneClickListener(InviteSentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The result is set before finish so that the caller's onActivityResult receives
        // RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
