/*
 * Moves the cursor from the place's name field to its address field when the keyboard's action key
 * is pressed on the name, and consumes that action.
 */
package com.miritec.android.ui.zonealerts;

import android.view.KeyEvent;
import android.widget.TextView;

/** Done with the name: on to the address. */
class TitleEditorActionListener implements TextView.OnEditorActionListener {
    private final AddPlaceActivity activity;

    TitleEditorActionListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Every action id and key event is treated alike, so Done, Next or Enter all move on to
        // the address.
        activity.addressEdit.requestFocus();
        // Returning true tells the TextView the action was handled, so its default handling is not
        // run.
        return true;
    }
}
