/*
 * Delegates to openEditMember on the member screen. The editor used for every other field is also
 * where the missing email gets added.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/** "+ Email": the member's editor, to add it. */
class EmailClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    EmailClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openEditMember();
    }
}
