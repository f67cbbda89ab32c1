/*
 * Hands the tap to the activity's presenter through createAccount. The listener holds nothing but
 * the activity, so all navigation lives in the presenter.
 */
package com.miritec.android.ui.reg;

import android.view.View;

/**
 * The invite-found screen's "create a new account" link.
 */
class InviteCreateLinkListener implements View.OnClickListener {
    private final InviteFoundActivity activity;

    InviteCreateLinkListener(InviteFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.createAccount();
    }
}
