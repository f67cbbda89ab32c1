/*
 * Listener for the buttons of the call-me dialog on the card screen.
 */
package com.miritec.android.ui.instantupdate;

import android.content.DialogInterface;

/** "Call me": asks sales, by email, to call back about instant updates. */
class UpgradeCallMeListener implements DialogInterface.OnClickListener {
    private final UpgradeCcActivity activity;

    UpgradeCallMeListener(UpgradeCcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel does nothing here; alert dialog buttons close the dialog by themselves.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The cast holds only while this listener is attached to an InstantUpdateCallMeDialog.
            activity.startActivity(((InstantUpdateCallMeDialog) dialog).createRequestIntent("instant updates"));
        }
    }
}
