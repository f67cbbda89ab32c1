/*
 * A click hands over to the member screen's openEditMember; the listener keeps no state of its
 * own.
 */
package com.miritec.android.ui.settings;

import android.view.View;

/** "+ Mobile Number": the member's editor, to add it. */
class PhoneClickListener implements View.OnClickListener {
    private final MemberPreferencesActivity activity;

    PhoneClickListener(MemberPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openEditMember();
    }
}
