/*
 * Finishes the screen without setting a result, so a caller waiting for one gets the default
 * RESULT_CANCELED.
 */
package com.miritec.android.ui.premium;

import android.view.View;

/** "CLOSE" in the top bar. */
class NoUpdatesCloseClickListener implements View.OnClickListener {
    private final NoUpdatesLeftActivity activity;

    NoUpdatesCloseClickListener(NoUpdatesLeftActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
