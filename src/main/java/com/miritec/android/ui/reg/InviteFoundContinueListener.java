/*
 * Hands the tap to the activity's presenter through continueInvite. The listener holds only the
 * activity, and the presenter decides which screen follows.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The invite-found screen's continue button: joins the inviting family.
 */
class InviteFoundContinueListener implements View.OnClickListener {
    private final InviteFoundActivity activity;

    InviteFoundContinueListener(InviteFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.continueInvite();
    }
}
