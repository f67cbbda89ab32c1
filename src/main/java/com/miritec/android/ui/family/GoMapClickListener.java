/*
 * Ends the invitation flow on the main map: the map is launched and this screen closes with
 * RESULT_OK.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.view.View;

import com.miritec.android.shared.ui.MainMapActivity;

/**
 * The sent screen's map link: ends the invitation flow on the map.
 */
class GoMapClickListener implements View.OnClickListener {
    private final InviteSentActivity activity;

    GoMapClickListener(InviteSentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The map is started first, while this activity is still alive to launch it.
        MainMapActivity.startMainMap(activity);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
