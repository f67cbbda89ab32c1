package com.miritec.android.ui.instantupdate;

import android.content.DialogInterface;

/** "Cancel" closes the choice. */
class OtherPhoneCancelClickListener implements DialogInterface.OnClickListener {
    private final OtherPhoneInstantActivity activity;

    OtherPhoneCancelClickListener(OtherPhoneInstantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
