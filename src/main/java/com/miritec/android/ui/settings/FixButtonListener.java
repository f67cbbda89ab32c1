/*
 * Launches FamilyMemberNotTrackedAlert for the member this screen shows. The member is fetched
 * from the activity at tap time rather than when the listener was built.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;

/** "Fix" a lost connection: offers to send the member the invitation again. */
class FixButtonListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    FixButtonListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        FamilyMemberNotTrackedAlert.launch(activity, activity.getFamilyMember());
    }
}
