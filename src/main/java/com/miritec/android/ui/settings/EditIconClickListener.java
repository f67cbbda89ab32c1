/*
 * Delegates to openEditMember on the member screen. The row, "Edit" text and "+ Email" handlers
 * make the same call.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/** The edit icon: the member's editor. */
class EditIconClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    EditIconClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openEditMember();
    }
}
