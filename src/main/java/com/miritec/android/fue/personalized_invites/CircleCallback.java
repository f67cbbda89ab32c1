/*
 * Handles the circle lookup of a personalized invite. On success it writes the found circle into
 * the activity's invite fields and starts the onboarding step, whose result goes to the activity's
 * voidCallback. On failure it shows the error's message.
 */
package com.miritec.android.fue.personalized_invites;

import android.widget.Toast;

import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.ui.onboarding.OnboardingTask;

/**
 * The invitation's circle is found: the invitation of the link (its id and secret) is answered
 * for it.
 */
class CircleCallback implements BackgroundTask.BackgroundTaskCallback<Circle> {
    private final PersonalizedInviteeActivity activity;

    CircleCallback(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackgroundTaskResult(Circle circle) {
        // The flag, the pending invite and the state are set before the task starts, so the
        // activity already holds the invite the task works on.
        activity.hasCircle = true;
        activity.pendingInvite = PendingInvite.createBranchInvite(activity.inviteId, activity.inviteSecret,
                activity.inviteeName, activity.phoneNumber, circle);
        activity.state = PersonalizedInviteeActivity.InviteState.RETRIEVED_CIRCLE;
        new OnboardingTask(activity, activity.pendingInvite, activity.voidCallback).execute();
    }

    @Override
    public void onBackgroundTaskError(Exception error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackgroundTaskCancelled() {
    }
}
