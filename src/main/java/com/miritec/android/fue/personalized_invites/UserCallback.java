/*
 * Receives the sign-up result. Once the account exists it moves the activity's state to
 * ACCEPTED_INVITE and calls acceptInvite. On error it shows the exception's message as a long
 * toast.
 */
package com.miritec.android.fue.personalized_invites;

import android.widget.Toast;

import com.miritec.android.core.models.gson.User;
import com.miritec.android.shared.ui.BackgroundTask;

/**
 * The account is made: the invitation is accepted next. A refused sign-up shows the server's word.
 */
class UserCallback implements BackgroundTask.BackgroundTaskCallback<User> {
    private final PersonalizedInviteeActivity activity;

    UserCallback(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackgroundTaskResult(User user) {
        // The state is set before acceptInvite runs, so that method already sees ACCEPTED_INVITE.
        // The User itself is not read.
        activity.state = PersonalizedInviteeActivity.InviteState.ACCEPTED_INVITE;
        activity.acceptInvite();
    }

    @Override
    public void onBackgroundTaskError(Exception error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackgroundTaskCancelled() {
    }
}
