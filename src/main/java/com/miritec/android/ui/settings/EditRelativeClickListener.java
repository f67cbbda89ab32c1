/*
 * Delegates to openEditMember on the member screen, the same call the icon, "Edit" text and "+
 * Email" handlers make.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/** The edit row: the member's editor. */
class EditRelativeClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    EditRelativeClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openEditMember();
    }
}
