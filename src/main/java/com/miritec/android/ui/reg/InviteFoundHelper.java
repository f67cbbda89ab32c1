package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * The invite-found screen's work: joining the family that invited this email, or signing up anew.
 * Joining asks the API to mail the invited account's sign-in link (the password reset mail), then
 * shows where it went (InviteSentActivity); when the family names several members, the user
 * first picks who they are (PickMemberActivity).
 */
public class InviteFoundHelper {
    static final int REQUEST_JOIN = 1;

    private final InviteFoundActivity activity;

    InviteFoundHelper(InviteFoundActivity activity) {
        this.activity = activity;
    }

    void continueInvite() {
        ArrayList<String> names = activity.getIntent().getStringArrayListExtra("com.miritec.ui.FAMILY_NAMES");
        if (names != null && names.size() > 1) {
            activity.startActivityForResult(new Intent(activity, PickMemberActivity.class).putExtras(activity.getIntent()), REQUEST_JOIN);
        } else {
            sendInvite(activity, new Intent(activity, InviteSentActivity.class).putExtras(activity.getIntent()));
        }
    }

    void createAccount() {
        activity.startActivityForResult(new Intent(activity, CreateAccountActivity.class).putExtras(activity.getIntent()), REQUEST_JOIN);
    }

    /** Mails the invited account (EMAIL_OR_ID of the given intent) its link, then starts the given screen. */
    static void sendInvite(final Activity activity, final Intent sent) {
        mailSignInLink(activity, sent.getStringExtra("com.miritec.ui.EMAIL_OR_ID"), new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(sent, REQUEST_JOIN);
            }
        });
    }

    /**
     * Asks the API to mail the account of this email a link that sets its password (an invited
     * account's way in), then runs onSent; a failure shows the server's message.
     */
    public static void mailSignInLink(final Activity activity, String email, final Runnable onSent) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    Response<Void> response = Life360Platform.getInterface(activity).sendForgotPasswordRequest(params).execute();
                    if (!response.isSuccessful()) {
                        error = Life360Platform.getErrorMessage(activity, response);
                    }
                } catch (Exception e) {
                    Logger.warn("InviteFoundHelper", "could not send the mail: " + e);
                    error = activity.getString(Strings.reg_connect_failed);
                }
                final String message = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else {
                            onSent.run();
                        }
                    }
                });
            }
        }, "InviteFoundHelper").start();
    }
}
