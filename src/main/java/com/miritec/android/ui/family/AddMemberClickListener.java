/*
 * Opens AddFamilyActivity for a result under InviteHelper.REQUEST_SENT; the listener only starts
 * that flow, and closing this screen is left to InviteSentActivity's result handling.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.view.View;

/**
 * The sent screen's add button: invites another member; that flow's end closes this screen too.
 */
class AddMemberClickListener implements View.OnClickListener {
    private final InviteSentActivity activity;

    AddMemberClickListener(InviteSentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, AddFamilyActivity.class), InviteHelper.REQUEST_SENT);
    }
}
