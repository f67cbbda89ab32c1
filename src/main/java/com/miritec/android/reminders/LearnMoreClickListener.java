/*
 * Shows a one-button dialog that explains reminders, with the activity as the dialog's context.
 */
package com.miritec.android.reminders;

import android.app.AlertDialog;
import android.view.View;

import com.belroria.android.c.R;

/**
 * What reminders do, for a circle that has none yet.
 */
class LearnMoreClickListener implements View.OnClickListener {
    private final RemindersListActivity activity;

    LearnMoreClickListener(RemindersListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A null listener on the positive button only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle(R.string.reminders_title).setMessage(R.string.reminders_learn_more)
                .setPositiveButton(R.string.okay, null).show();
    }
}
