/*
 * Sends the invitation from the "already part of a family" screen. It reads the person from the
 * intent that opened the screen and calls InviteHelper.invite without the form check; on success
 * it opens the sent screen with request code 0.
 */
package com.miritec.android.ui.family;

import android.content.Intent;

/**
 * The "already part of a family" screen's work: invites the member (FIRST_NAME, EMAIL,
 * PHONE_NUMBER of the intent) all the same and shows the invitation sent.
 */
class PartOfFamilyClickListener {
    private final PartOfFamilyActivity activity;

    PartOfFamilyClickListener(PartOfFamilyActivity activity) {
        this.activity = activity;
    }

    void sendInvite() {
        final Intent extras = activity.getIntent();
        InviteHelper.invite(activity, extras.getStringExtra("com.miritec.ui.FIRST_NAME"), extras.getStringExtra("com.miritec.ui.EMAIL"),
                extras.getStringExtra("com.miritec.ui.PHONE_NUMBER"), new Runnable() {
                    @Override
                    public void run() {
                        // putExtras copies every extra of the incoming intent, so whatever the
                        // previous screen passed reaches the sent screen unchanged.
                        activity.startActivityForResult(new Intent(activity, InviteSentActivity.class).putExtras(extras), 0);
                    }
                });
    }
}
