/*
 * Runs the phone chooser. The constructor prefills the number from the incoming intent. sendInvite
 * requires a non-empty number, writes it back into the activity's own intent, and invites through
 * InviteHelper.invite; success forwards those extras to the sent screen marked as a feature phone.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;

/**
 * The phone chooser's work, for a member without a smartphone: the phone number to locate is
 * confirmed (kept in the intent, so back returns it), then the invitation is sent and shown sent.
 */
class PhoneChooserHelper {
    private final ChoosePhoneActivity activity;

    PhoneChooserHelper(ChoosePhoneActivity activity) {
        this.activity = activity;
        // Prefills the field from the PHONE_NUMBER extra that the invite form passed; a missing
        // extra leaves the field empty.
        phoneField().setText(activity.getIntent().getStringExtra("com.miritec.ui.PHONE_NUMBER"));
    }

    private EditText phoneField() {
        return (EditText) activity.findViewById(Ids.edit_phone);
    }

    void sendInvite() {
        String phone = phoneField().getText().toString().trim();
        // Here a phone number is mandatory, unlike in the invite form, where an email alone is
        // enough.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, Strings.invite_enter_phone, Toast.LENGTH_LONG).show();
            return;
        }
        // putExtra changes the activity's own intent, so the confirmed number stays there and is
        // the one forwarded to the sent screen.
        final Intent extras = activity.getIntent().putExtra("com.miritec.ui.PHONE_NUMBER", phone);
        // The name is the FULL_NAME extra that InviteHelper added for this screen; the email comes
        // from the same copied extras.
        InviteHelper.invite(activity, extras.getStringExtra("com.miritec.ui.FULL_NAME"), extras.getStringExtra("com.miritec.ui.EMAIL"), phone, new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(activity, InviteSentActivity.class).putExtras(extras)
                        .putExtra("com.miritec.ui.IS_FEATURE_PHONE", "1"), 0);
            }
        });
    }
}
