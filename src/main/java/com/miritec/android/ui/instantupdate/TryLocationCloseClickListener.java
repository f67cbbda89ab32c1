/*
 * Finishes the TryOnDemandLocation screen without starting anything and without setting a result
 * of its own.
 */
package com.miritec.android.ui.instantupdate;

import android.view.View;

/** "No thanks": leaves without locating. */
class TryLocationCloseClickListener implements View.OnClickListener {
    private final TryOnDemandLocation activity;

    TryLocationCloseClickListener(TryOnDemandLocation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
