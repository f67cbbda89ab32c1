/*
 * Turns the typed identifier into the next registration screen. connect reads the id field and
 * passes it to lookUp, which trims it, rejects an empty value with a toast and queries the API on
 * an ApiCallThread. The response handler records the account's first name when the account exists.
 * The success handler then picks the password screen or the sign-up form from that record and
 * passes the identifier on under EMAIL_OR_ID.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.ApiCallThread;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The login screen's work: looks the typed email or phone number up, then asks for the password
 * of a known account or opens the sign-up form for a new one.
 */
public class LoginHelper {
    /**
     * This is the request code for both possible next screens.
     */
    static final int REQUEST_LOGIN = 1;

    private final LoginActivity activity;

    LoginHelper(LoginActivity activity) {
        this.activity = activity;
    }

    /** Connects with what the id field holds. */
    void connect() {
        lookUp(activity, ((EditText) activity.findViewById(Ids.edit_id)).getText().toString());
    }

    /**
     * Looks the email (or, without an "@", the phone number) up on the API and starts, for a
     * result, PasswordActivity for a known account or CreateAccountActivity for a new one.
     */
    public static void lookUp(final Activity activity, String typed) {
        // Trimming happens before both the empty check and the request, so a value of only spaces
        // counts as empty.
        final String emailOrId = typed.trim();
        if (TextUtils.isEmpty(emailOrId)) {
            Toast.makeText(activity, Strings.reg_enter_email_or_phone, Toast.LENGTH_LONG).show();
            return;
        }
        final Map<String, String> query = new HashMap<String, String>();
        // A value with an "@" anywhere goes out as the email parameter; anything else, digits or
        // not, goes out as phone.
        query.put(emailOrId.contains("@") ? "email" : "phone", emailOrId);
        new ApiCallThread<ResponseBody>(activity, "LoginHelper") {
            // read sets this on the worker thread and onSuccess consumes it; null means no account
            // was found.
            private String knownName;

            @Override
            protected Response<ResponseBody> call() throws Exception {
                return Life360Platform.getInterface(activity).lookupUser(query).execute();
            }

            @Override
            protected String read(Response<ResponseBody> response) throws Exception {
                if (response.isSuccessful() && response.body() != null) {
                    // optString defaults to an empty string, so any successful JSON body marks the
                    // account as known, even without a first name. A body that is not a JSON
                    // object throws out of read.
                    knownName = new JSONObject(response.body().string()).optString("firstName", "");
                } else if (response.code() != 404) {
                    return Life360Platform.getErrorMessage(activity, response);
                }
                return null;
            }

            @Override
            protected void onSuccess() {
                // For example, a 200 with {"firstName":"Ann"} opens PasswordActivity with
                // FIRST_NAME "Ann", and a 404 opens CreateAccountActivity with only EMAIL_OR_ID.
                Intent next = new Intent(activity, knownName != null ? PasswordActivity.class : CreateAccountActivity.class);
                next.putExtra("com.miritec.ui.EMAIL_OR_ID", emailOrId);
                if (knownName != null) {
                    next.putExtra("com.miritec.ui.FIRST_NAME", knownName);
                }
                activity.startActivityForResult(next, REQUEST_LOGIN);
            }
        }.start();
    }
}
