/*
 * Checks the member's first name with the given email and phone through InviteHelper.isComplete,
 * then calls InviteHelper.invite with the first and last name joined by a space and a callback
 * that shows a long toast naming the member.
 */
package com.miritec.android.ui.alerts;

import android.widget.Toast;

import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.family.InviteHelper;

/**
 * Sends a member a new invitation to the active circle, to the email and phone number given, and
 * says so once it went out.
 */
class FamilyOptionsInviteHelper {
    private final BaseActivity2 activity;

    FamilyOptionsInviteHelper(BaseActivity2 activity) {
        this.activity = activity;
    }

    void resendInvite(String email, String phone) {
        final String name = activity.getMemberName();
        // An incomplete set stops here, with no invite sent and no toast shown.
        if (!InviteHelper.isComplete(activity, name, email, phone)) {
            return;
        }
        InviteHelper.invite(activity, name + " " + activity.getMemberLastName(), email, phone, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(Strings.invite_resent_title, name), Toast.LENGTH_LONG).show();
            }
        });
    }
}
