/*
 * Shows the prebuilt confirmation dialog on every tap. This listener itself deletes nothing; the
 * dialog's buttons decide.
 */
package com.miritec.android.ui.zonealerts;

import android.app.AlertDialog;
import android.view.View;

/** "Delete": asks first. */
class DeleteClickListener implements View.OnClickListener {
    private final AlertDialog.Builder confirmation;

    DeleteClickListener(AddPlaceActivity activity, AlertDialog.Builder confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    public void onClick(View v) {
        confirmation.show();
    }
}
