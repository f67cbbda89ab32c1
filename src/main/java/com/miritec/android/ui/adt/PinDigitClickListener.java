/*
 * The digit cells only display the PIN. A tap on one opens the soft keyboard on the activity's
 * pinInput, where the digits are actually typed.
 */
package com.miritec.android.ui.adt;

import android.view.View;

import com.miritec.android.utils.KeyboardUtils;

/**
 * A tap on a digit cell opens the keyboard for the PIN.
 */
class PinDigitClickListener implements View.OnClickListener {
    private final ADTPinActivity activity;

    PinDigitClickListener(ADTPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        KeyboardUtils.showKeyboard(activity.pinInput);
    }
}
