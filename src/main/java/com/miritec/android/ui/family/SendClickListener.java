/*
 * Passes a tap on the "already part of a family" screen's send button to the activity's
 * PartOfFamilyClickListener.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The "already part of a family" screen's send button: invites the member anyway.
 */
class SendClickListener implements View.OnClickListener {
    private final PartOfFamilyActivity activity;

    SendClickListener(PartOfFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.listener.sendInvite();
    }
}
