/*
 * Accepts the keyboard's action key only when the PIN input holds exactly as many characters as
 * there are digit cells, and then returns the PIN.
 */
package com.miritec.android.ui.adt;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's done key returns a complete PIN.
 */
class PinEditorActionListener implements TextView.OnEditorActionListener {
    private final ADTPinActivity activity;

    PinEditorActionListener(ADTPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getText().length() == activity.digitViews.length) {
            activity.returnPin(v.getText().toString());
            // Returning true consumes the action. Returning false lets the keyboard apply its
            // default, for example when only 3 of 4 digits are typed.
            return true;
        }
        return false;
    }
}
