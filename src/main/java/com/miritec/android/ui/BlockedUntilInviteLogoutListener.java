/*
 * Starts a new instance of the activity's inner logout task on each tap, since an AsyncTask can
 * run only once.
 */
package com.miritec.android.ui;

import android.view.View;

/**
 * The logout button of the blocked-until-invite screen.
 */
class BlockedUntilInviteLogoutListener implements View.OnClickListener {
    private final BlockedUntilInviteActivity activity;

    BlockedUntilInviteLogoutListener(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.new LogoutTask().execute(new Void[0]);
    }
}
