/*
 * Calls PasswordHelper.finishRegistration, which starts LauncherActivity, sets RESULT_OK and
 * finishes the members-added screen. No network work happens here.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The members-added screen's done button: ends registration and opens the app's start.
 */
class MembersDoneListener implements View.OnClickListener {
    private final MembersAddedActivity activity;

    MembersDoneListener(MembersAddedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PasswordHelper.finishRegistration(activity);
    }
}
