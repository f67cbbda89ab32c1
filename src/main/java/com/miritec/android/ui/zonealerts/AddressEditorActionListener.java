/*
 * Handles the address field's editor action by asking for a search, hiding the keyboard and
 * forcing a new layout pass. The search itself does not start here. ContentLayoutListener reads
 * pendingSearch on the next global layout, so the search runs after the keyboard is gone.
 */
package com.miritec.android.ui.zonealerts;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/** Done with the address: the keyboard goes, and the search runs once the screen is laid out again. */
class AddressEditorActionListener implements TextView.OnEditorActionListener {
    private final AddPlaceActivity activity;

    AddressEditorActionListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Set before the keyboard is hidden, so the layout that follows already sees it.
        activity.pendingSearch = true;
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Forces a layout pass even when the keyboard was not showing, so the pending search still
        // runs.
        view.requestLayout();
        // Returns true for every action id, so the field's default editor action never runs.
        return true;
    }
}
