/*
 * Opens EditReminderActivity for the active circle with no reminder id, so that screen finds
 * nothing to load and creates a new reminder on save.
 */
package com.miritec.android.reminders;

import android.view.View;

import com.miritec.android.circles.CircleManager;

/**
 * Opens an empty reminder of the active circle.
 */
class NewReminderClickListener implements View.OnClickListener {
    private final RemindersListActivity activity;

    NewReminderClickListener(RemindersListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(EditReminderActivity.createIntentForReminderId(activity, null,
                CircleManager.getInstance(activity).getActiveCircleId()));
    }
}
