/*
 * Picks the save path on each click, by whether the loaded member is the signed-in user.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/**
 * The member editor's save button: the signed-in user saves their profile (ProfileListener),
 * an admin another member's admin flag (MemberListener).
 */
class SaveListener implements View.OnClickListener {
    private final EditFamilyMemberActivity activity;

    SaveListener(EditFamilyMemberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.loadMember().isCurrentUser(activity)) {
            // ProfileListener is created on first use and kept on the activity; memberListener
            // must already be set by the activity.
            if (activity.profileListener == null) {
                activity.profileListener = new ProfileListener(activity);
            }
            activity.profileListener.save();
        } else {
            activity.memberListener.save();
        }
    }
}
