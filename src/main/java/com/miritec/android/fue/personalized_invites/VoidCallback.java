/*
 * Ends the personalized invite. When the last step succeeds it marks the activity done, starts the
 * main map and finishes the activity. An error shows its message.
 */
package com.miritec.android.fue.personalized_invites;

import android.widget.Toast;

import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;

/**
 * The user is in the circle: "all set", then the map.
 */
class VoidCallback implements BackgroundTask.BackgroundTaskCallback<Void> {
    private final PersonalizedInviteeActivity activity;

    VoidCallback(PersonalizedInviteeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackgroundTaskResult(Void nothing) {
        activity.allSet = true;
        activity.showWelcome();
        // The map starts before finish, so this activity leaves the back stack once the map is
        // open.
        MainMapActivity.startMainMap(activity);
        activity.finish();
    }

    @Override
    public void onBackgroundTaskError(Exception error) {
        Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackgroundTaskCancelled() {
    }
}
