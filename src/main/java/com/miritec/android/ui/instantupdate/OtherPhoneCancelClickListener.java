/*
 * Handles the cancel button by dismissing the dialog, whatever button index arrives. The activity
 * passed to the constructor is not kept.
 */
package com.miritec.android.ui.instantupdate;

import android.content.DialogInterface;

/** "Cancel" closes the choice. */
class OtherPhoneCancelClickListener implements DialogInterface.OnClickListener {
    OtherPhoneCancelClickListener(OtherPhoneInstantActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
