/*
 * Runs for whichever dialog button it is attached to, since which is never checked, reading and
 * trimming the email and phone fields of the given form and handing them to the alert's
 * inviteHelper.
 */
package com.miritec.android.ui.alerts;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.miritec.android.res.Ids;

/** "Resend invite": sends it to the email and phone number in the dialog's form. */
class ResendInviteClickListener implements DialogInterface.OnClickListener {
    private final FamilyMemberNotTrackedAlert alert;
    private final View form;

    /**
     * The form is kept because the fields are looked up in this view, not in the activity.
     */
    ResendInviteClickListener(FamilyMemberNotTrackedAlert alert, View form) {
        this.alert = alert;
        this.form = form;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        alert.inviteHelper.resendInvite(((EditText) form.findViewById(Ids.edit_email)).getText().toString().trim(),
                ((EditText) form.findViewById(Ids.edit_phone)).getText().toString().trim());
    }
}
