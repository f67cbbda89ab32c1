/*
 * Turns a tap on a reminders-list row into the edit screen for that reminder, in the circle the
 * adapter shows.
 */
package com.miritec.android.reminders;

import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the tapped reminder.
 */
class ReminderItemClickListener implements AdapterView.OnItemClickListener {
    private final RemindersListActivity activity;

    ReminderItemClickListener(RemindersListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReminderListAdapter adapter = (ReminderListAdapter) parent.getAdapter();
        // id comes from ReminderListAdapter.getItemId and is the row's _id; it is passed as a
        // string together with the list's circle.
        activity.startActivity(EditReminderActivity.createIntentForReminderId(activity, Long.toString(id), adapter.getCircleId()));
    }
}
