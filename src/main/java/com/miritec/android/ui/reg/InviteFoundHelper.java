/*
 * Routes the invite-found screen's two choices. continueInvite reads the FAMILY_NAMES extra: more
 * than one name sends the user to pick a member first, otherwise the invite goes out at once.
 * Every screen started here gets a full copy of this screen's extras and the shared request code.
 * sendInvite starts the next screen only from the API call's success callback, so the mail request
 * always comes before navigation.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.ui.ApiCallThread;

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
    /**
     * This is the one request code for every screen started here; PickMemberHelper also uses it,
     * because it goes through sendInvite.
     */
    static final int REQUEST_JOIN = 1;

    private final InviteFoundActivity activity;

    InviteFoundHelper(InviteFoundActivity activity) {
        this.activity = activity;
    }

    void continueInvite() {
        ArrayList<String> names = activity.getIntent().getStringArrayListExtra("com.miritec.ui.FAMILY_NAMES");
        // A null list or a single name skips the picker. For example, ["Ann Lee"] goes straight to
        // sending, while ["Ann Lee", "Bob Lee"] opens PickMemberActivity.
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
                // This runs from the success callback, so the sent screen appears only after the
                // request has gone through.
                activity.startActivityForResult(sent, REQUEST_JOIN);
            }
        });
    }

    /**
     * Asks the API to mail the account of this email a link that sets its password (an invited
     * account's way in), then runs onSent; a failure shows the server's message.
     */
    public static void mailSignInLink(final Activity activity, String email, final Runnable onSent) {
        // The API takes the address as the form parameter "email".
        final Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        new ApiCallThread<Void>(activity, "InviteFoundHelper") {
            @Override
            protected Response<Void> call() throws Exception {
                // This uses the same request as a forgotten-password reset. execute blocks, which
                // is why it sits inside the worker thread's call.
                return Life360Platform.getInterface(activity).sendForgotPasswordRequest(params).execute();
            }

            @Override
            protected void onSuccess() {
                onSent.run();
            }
        }.start();
    }
}
