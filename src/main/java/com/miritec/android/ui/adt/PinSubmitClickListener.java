/*
 * Returns the PIN input's current text on tap, without a length check; it relies on PinTextWatcher
 * enabling the submit button only when the PIN is complete.
 */
package com.miritec.android.ui.adt;

import android.view.View;

/**
 * Returns the PIN typed.
 */
class PinSubmitClickListener implements View.OnClickListener {
    private final ADTPinActivity activity;

    PinSubmitClickListener(ADTPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.returnPin(activity.pinInput.getText().toString());
    }
}
