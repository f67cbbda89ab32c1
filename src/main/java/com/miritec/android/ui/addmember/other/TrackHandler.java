/*
 * Reads the phone number from the track screen and rejects an empty one with a toast. Otherwise it
 * invites that number under the member's name. Only when the invite's callback runs does it open
 * the requested screen for result, passing the number along.
 */
package com.miritec.android.ui.addmember.other;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.family.InviteHelper;

/**
 * The track screen's work: invites the member's phone, by its number, to the active circle, then
 * shows that tracking was requested (request 104).
 */
class TrackHandler {
    private final OtherPhoneTrackActivity activity;

    TrackHandler(OtherPhoneTrackActivity activity) {
        this.activity = activity;
    }

    void track() {
        // Trimmed, so input made only of spaces counts as empty.
        final String phone = ((EditText) activity.findViewById(Ids.phone_number)).getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, Strings.invite_enter_phone, Toast.LENGTH_LONG).show();
            return;
        }
        // Trimmed so that an empty last name leaves no trailing space; for example, first "Ana"
        // and last "" give "Ana".
        String name = (activity.getMemberName() + " " + activity.getMemberLastName()).trim();
        InviteHelper.invite(activity, name, null, phone, new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(activity.createIntent(OtherPhoneRequestedActivity.class)
                        .putExtra("com.miritec.ui.PHONE_NUMBER", phone), 104);
            }
        });
    }
}
