/*
 * Opens the states spinner whenever the state field gains focus, so the state is chosen from the
 * list instead of typed.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;

/** The state field is filled from the list of states: focusing it opens the list. */
class StateFocusListener implements View.OnFocusChangeListener {
    private final GpsCheckoutActivity activity;

    StateFocusListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.stateSpinner.performClick();
        }
    }
}
