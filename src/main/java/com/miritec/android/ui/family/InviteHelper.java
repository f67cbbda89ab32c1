/*
 * Drives the invite form. sendInvite reads and trims the form, and isComplete stops it with a
 * toast when the name is missing or both contacts are. A complete form either goes to the phone
 * chooser, carrying everything the sent screen needs, or is sent at once through invite. invite
 * builds one share entry from the name, email and parsed phone, adds the active circle, and calls
 * the share endpoint on an ApiCallThread; its Runnable opens the next screen. The resend and
 * chooser screens reuse isComplete, adminEmail and invite.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.ui.ApiCallThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The invite form's work: checks the form, then either asks which phone to locate (a member
 * without a smartphone, ChoosePhoneActivity) or sends the invitation to the active circle and
 * shows it sent (InviteSentActivity).
 */
public class InviteHelper {
    /**
     * Request code the form uses when it opens ChoosePhoneActivity for a member without a
     * smartphone.
     */
    static final int REQUEST_CHOOSE_PHONE = 109;
    /**
     * Request code for the sent screen; it is also carried in that intent's REQUEST_CODE extra.
     */
    static final int REQUEST_SENT = 10;

    private final AddFamilyActivity activity;

    InviteHelper(AddFamilyActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing is sent until isComplete passes. The sent intent is built before the branch, so both
     * paths carry the same extras.
     */
    void sendInvite() {
        String name = activity.getFullName().trim();
        String email = activity.emailField.getText().toString().trim();
        String phone = activity.phoneField.getText().toString().trim();
        if (!isComplete(activity, name, email, phone)) {
            return;
        }
        // The sent screen gets only the first-name field, while the full name from getFullName is
        // what the invitation uses.
        final Intent sent = new Intent(activity, InviteSentActivity.class)
                .putExtra("com.miritec.ui.FIRST_NAME", activity.firstNameField.getText().toString().trim())
                .putExtra("com.miritec.ui.EMAIL", email)
                .putExtra("com.miritec.ui.PHONE_NUMBER", phone)
                .putExtra("com.miritec.ui.ADMIN_EMAIL", adminEmail(activity))
                .putExtra("com.miritec.ui.REQUEST_CODE", REQUEST_SENT);
        // Without a smartphone no request is made here. The chooser copies these extras plus
        // FULL_NAME, confirms a phone number and then sends the invitation itself.
        if (!activity.smartphoneSelected) {
            activity.startActivityForResult(new Intent(activity, ChoosePhoneActivity.class).putExtras(sent)
                    .putExtra("com.miritec.ui.FULL_NAME", name), REQUEST_CHOOSE_PHONE);
            return;
        }
        // IS_FEATURE_PHONE "0" marks a smartphone invitation; the chooser's path puts "1".
        invite(activity, name, email, phone, new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(sent.putExtra("com.miritec.ui.IS_FEATURE_PHONE", "0"), REQUEST_SENT);
            }
        });
    }

    /** A name and an email or phone number are needed; else says which is missing. */
    public static boolean isComplete(Activity activity, String name, String email, String phone) {
        // The checks run in order, so a form with neither a name nor a contact shows only the name
        // message. Example: name "Ann", email "", phone "555 0100" passes.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(activity, Strings.invite_enter_name, Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, Strings.invite_enter_email_or_phone, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /** The signed-in user's email, which the invitee sees the invitation come from. */
    static String adminEmail(Activity activity) {
        // With no active member the result is an empty string, not null.
        FamilyMember self = CircleManager.getInstance(activity).getActiveMember();
        return self != null ? self.getEmail() : "";
    }

    /**
     * Invites the person to the active circle on a worker thread (the API's invites/share), then
     * runs onSent; a refusal shows the server's message.
     */
    public static void invite(final Activity activity, final String name, final String email, final String phone, final Runnable onSent) {
        // The request runs inside call() on the thread. onSent runs from onSuccess rather than
        // right after start, because the response arrives later.
        new ApiCallThread<ResponseBody>(activity, "InviteHelper") {
            @Override
            protected Response<ResponseBody> call() throws Exception {
                JSONObject share = new JSONObject().put("name", name);
                if (!TextUtils.isEmpty(email)) {
                    share.put("email", new JSONArray().put(email));
                }
                // Separators are stripped before parsing, so "(555) 010-0100" becomes
                // "5550100100". If parsing yields null, the phone is left out rather than sent
                // raw.
                Phonenumber.PhoneNumber number = TextUtils.isEmpty(phone) ? null
                        : CountryCodeUtils.parsePhoneNumber(activity, PhoneNumberUtils.stripSeparators(phone));
                if (number != null) {
                    // The national number and the country code go as separate string fields, e.g.
                    // a number parsed as +1 5550100100 sends phone "5550100100" and countryCode
                    // "1".
                    share.put("phone", new JSONArray().put(String.valueOf(number.getNationalNumber())));
                    share.put("countryCode", new JSONArray().put(String.valueOf(number.getCountryCode())));
                }
                Map<String, String> params = new HashMap<String, String>();
                // shares is a JSON array, serialized to a string, that holds exactly one entry for
                // this person.
                params.put("shares", new JSONArray().put(share).toString());
                String circleId = CircleManager.getInstance(activity).getActiveCircleId();
                // circleId is added only when there is an active circle.
                if (circleId != null) {
                    params.put("circleId", circleId);
                }
                // execute() is the synchronous call, so it blocks this worker thread and not the
                // UI.
                return Life360Platform.getInterface(activity).shareLife360(params).execute();
            }

            @Override
            protected void onSuccess() {
                onSent.run();
            }
        }.start();
    }
}
