/*
 * Opens the history screen for one member: a click builds an intent for HistoryActivity through
 * the activity's createIntent and passes the member's id as the USER_ID extra.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.ui.history.HistoryActivity;

/** "History": where the member has been. */
class HistoryClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;
    private final FamilyMember member;

    HistoryClickListener(MemberPreferencesActivity activity, FamilyMember member) {
        this.activity = activity;
        this.member = member;
    }

    @Override
    public void onClick(View v) {
        // The id comes from the member captured when the listener was built, not from one read
        // again at click time.
        activity.startActivity(activity.createIntent(HistoryActivity.class).putExtra("com.miritec.ui.USER_ID", member.getId()));
    }
}
