/*
 * Splits the tapped member's name at its first space into FIRST_NAME and LAST_NAME extras. It adds
 * them to a copy of this screen's extras and sends the invite through
 * InviteFoundHelper.sendInvite, which opens InviteSentActivity after the request succeeds.
 */
package com.miritec.android.ui.reg;

import android.content.Intent;
import android.widget.ListView;

import com.miritec.android.res.Ids;

/**
 * The pick-member screen's work: the picked name is who the user is in the inviting family; the
 * invite is sent for that member (InviteFoundHelper.sendInvite).
 */
class PickMemberHelper {
    private final PickMemberActivity activity;

    PickMemberHelper(PickMemberActivity activity) {
        this.activity = activity;
    }

    void pick(int position) {
        String name = (String) ((ListView) activity.findViewById(Ids.spinner_members)).getItemAtPosition(position);
        // The split uses the first space only. "Ann Marie Lee" gives first "Ann" and last "Marie
        // Lee", and "Ann" gives first "Ann" and an empty last name.
        int space = name.indexOf(' ');
        Intent sent = new Intent(activity, InviteSentActivity.class).putExtras(activity.getIntent());
        sent.putExtra("com.miritec.ui.FIRST_NAME", space < 0 ? name : name.substring(0, space));
        sent.putExtra("com.miritec.ui.LAST_NAME", space < 0 ? "" : name.substring(space + 1));
        InviteFoundHelper.sendInvite(activity, sent);
    }
}
