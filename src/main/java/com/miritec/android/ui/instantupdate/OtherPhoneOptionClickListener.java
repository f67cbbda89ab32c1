/*
 * Handles a tap in the option list by starting a screen built through the activity's
 * createIntent().
 */
package com.miritec.android.ui.instantupdate;

import android.content.DialogInterface;

import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.settings.MemberPreferencesActivity;

/** Row 0, "Try to Locate Now", locates the member; row 1, "Go to Profile", opens the member. */
class OtherPhoneOptionClickListener implements DialogInterface.OnClickListener {
    private final OtherPhoneInstantActivity activity;

    OtherPhoneOptionClickListener(OtherPhoneInstantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only index 0 chooses LocateUserAlert. Every other index, not just 1, opens
        // MemberPreferencesActivity, so any row added to the list would land there too.
        activity.startActivity(activity.createIntent(which == 0 ? LocateUserAlert.class : MemberPreferencesActivity.class));
    }
}
