/*
 * Finishes the OnDemandLocationSoon screen when its close view is tapped; this listener sets no
 * result.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

/** Closes the info. */
class SoonCloseClickListener implements View.OnClickListener {
    private final OnDemandLocationSoon activity;

    SoonCloseClickListener(OnDemandLocationSoon activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
