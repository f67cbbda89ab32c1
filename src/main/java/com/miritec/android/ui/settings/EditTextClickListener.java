/*
 * Delegates to openEditMember on the member screen, the same call the icon, row and "+ Email"
 * handlers make.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/** "Edit": the member's editor. */
class EditTextClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    EditTextClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openEditMember();
    }
}
