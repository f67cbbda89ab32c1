/*
 * After every change to the PIN input, copies its length into the digit cells as dots. The PIN is
 * complete when its length equals the number of cells.
 */
package com.miritec.android.ui.adt;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the PIN typed in the four digit cells (as dots); four digits make it complete. Without a
 * submit button, a complete PIN is returned at once.
 */
class PinTextWatcher implements TextWatcher {
    private final ADTPinActivity activity;

    PinTextWatcher(ADTPinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        for (int i = 0; i < activity.digitViews.length; i++) {
            // Cell i shows a dot when at least i+1 characters are typed; for example, with 2 of 4
            // typed, cells 0 and 1 are dotted and cells 2 and 3 are empty.
            activity.digitViews[i].setText(i < text.length() ? "\u2022" : "");
        }
        boolean complete = text.length() == activity.digitViews.length;
        // With a submit button, completeness only enables that button; without one, the PIN is
        // returned as soon as the last digit is typed.
        if (activity.submitButton != null) {
            activity.submitButton.setEnabled(complete);
        } else if (complete) {
            activity.returnPin(text.toString());
        }
    }
}
