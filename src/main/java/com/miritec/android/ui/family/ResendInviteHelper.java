/*
 * Resends an invitation from ResendInviteActivity: it checks the fields with
 * InviteHelper.isComplete, sends through InviteHelper.invite, and on success opens the sent screen
 * flagged INVITE_RESENT.
 */
package com.miritec.android.ui.family;

import android.content.Intent;

/**
 * The resend form's work: sends the member a new invitation to the email and phone number in the
 * form, then shows it sent again (request 109).
 */
class ResendInviteHelper {
    /**
     * Request code for the sent screen in the resend flow; it is also carried in the REQUEST_CODE
     * extra.
     */
    static final int REQUEST_RESENT = 109;

    private final ResendInviteActivity activity;

    ResendInviteHelper(ResendInviteActivity activity) {
        this.activity = activity;
    }

    void resend() {
        // The name is the member's first name as the screen was opened, not an editable field, so
        // isComplete fails only when that name is empty.
        String name = activity.getInitialFirstName();
        String email = activity.emailEdit.getText().toString().trim();
        String phone = activity.phoneEdit.getText().toString().trim();
        if (!InviteHelper.isComplete(activity, name, email, phone)) {
            return;
        }
        // The sent screen's extras are built before the request; the smartphone choice becomes
        // IS_FEATURE_PHONE "0" or "1".
        final Intent sent = new Intent(activity, InviteSentActivity.class)
                .putExtra("com.miritec.ui.FIRST_NAME", name)
                .putExtra("com.miritec.ui.INVITE_RESENT", true)
                .putExtra("com.miritec.ui.ADMIN_EMAIL", InviteHelper.adminEmail(activity))
                .putExtra("com.miritec.ui.REQUEST_CODE", REQUEST_RESENT)
                .putExtra("com.miritec.ui.IS_FEATURE_PHONE", activity.smartphoneSelected ? "0" : "1");
        // The invitation carries first and last name joined by a space, e.g. "Ann" and "Lee" give
        // "Ann Lee", while the sent screen shows only the first name.
        InviteHelper.invite(activity, name + " " + activity.getInitialLastName(), email, phone, new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(sent, REQUEST_RESENT);
            }
        });
    }
}
