/*
 * A click passes the member's id and the activity's family service to the static
 * MemberPreferencesActivity.startInstantUpdate, which does the work.
 */
package com.miritec.android.ui.settings;

import android.view.View;

import com.miritec.android.core.models.gson.FamilyMember;

/** "Update": locates the member now, through the screen that suits the member's phone. */
class UpdateClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;
    private final FamilyMember member;

    UpdateClickListener(MemberPreferencesActivity activity, FamilyMember member) {
        this.activity = activity;
        this.member = member;
    }

    @Override
    public void onClick(View v) {
        // The member is the one captured when the listener was built.
        MemberPreferencesActivity.startInstantUpdate(activity, activity.getFamilyService(), member.getId());
    }
}
