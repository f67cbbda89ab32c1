/*
 * Handles a tap on continue by storing a new contact count task on the activity and starting it;
 * the task's callback is the activity's listener, the count listener.
 */
package com.miritec.android.ui;

import android.view.View;

import com.miritec.android.shared.utils.Analytics;

/**
 * The continue button of the blocked-until-invite screen: counts the contacts with a phone number,
 * and the count's listener opens the invitation.
 */
class BlockedUntilInviteContinueListener implements View.OnClickListener {
    private final BlockedUntilInviteActivity activity;

    BlockedUntilInviteContinueListener(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Analytics.logEvent("blocked-until-invite-continue");
        // A second tap while the count runs starts no second one.
        if (activity.contactCountTask == null || !activity.contactCountTask.isRunning()) {
            // The new task goes into the activity's field, so the next tap checks this task; a
            // task that has finished, or has not started, is replaced.
            activity.contactCountTask = new BlockedUntilInviteActivity.ContactCountTask(activity, activity.listener);
            // Runs with no parameters.
            activity.contactCountTask.execute(new Void[0]);
        }
    }
}
