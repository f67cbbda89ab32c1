/*
 * Trims the email typed into the alert's email field and sends an invite with it and the member's
 * phone number through a new FamilyOptionsInviteHelper, which checks the set is complete before
 * sending.
 */
package com.miritec.android.ui.alerts;

import android.view.View;
import android.widget.EditText;

import com.miritec.android.res.Ids;

/** Sends the member an invitation to the email typed in (or the phone number passed in). */
class SendInviteClickListener implements View.OnClickListener {
    private final SendInviteAlert alert;

    SendInviteClickListener(SendInviteAlert alert) {
        this.alert = alert;
    }

    @Override
    public void onClick(View v) {
        String email = ((EditText) alert.findViewById(Ids.email)).getText().toString().trim();
        new FamilyOptionsInviteHelper(alert).resendInvite(email, alert.getMemberPhone());
    }
}
