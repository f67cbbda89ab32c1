/*
 * Starts the invite flow for the activity's current circle when the button is tapped. The circle
 * id is read from the activity at click time, so a circle changed since this listener was created
 * is the one used.
 */
package com.miritec.android.ui.messages;

import android.view.View;

import com.miritec.android.invite.InviteHelper;

/**
 * "Invite a member", shown while the circle has nobody to message.
 */
class InviteButtonListener implements View.OnClickListener {
    private final MessageThreadListActivity activity;

    InviteButtonListener(MessageThreadListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InviteHelper.launchInvite(activity, activity.circleId, false, false, false);
    }
}
