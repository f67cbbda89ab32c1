/*
 * Builds circle invites from device contacts, sends them to the platform, and then texts any
 * invitee the server did not already text. sendShareInvites reads each contact's name, emails and
 * parsed phone numbers from the contacts provider and posts them as a JSON shares list. It turns
 * the reply into ShareAppData through processSharesResponse and hands the entries to sendSms. Each
 * text goes out through SmsSenderService with the static mFailedListener, which on failure asks
 * the platform to send to that one number through forceSms.
 */
package com.miritec.android.core.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberFeatures;
import com.miritec.android.core.models.gson.ShareAppData;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.SmsSenderService;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class Invite {

    private static final String LOG_TAG = "Invite";

    /**
     * These are keys of the request and reply JSON. sendShareInvites writes literal strings with
     * the same values, while forceSms and processSharesResponse use these constants.
     */
    private static final String MESSAGE = "message";
    private static final String PHONE = "phone";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String URL = "url";
    private static final String SHARES = "shares";
    private static final String SMS_ONLY = "smsOnly";
    private static final String RECOMMENDER = "recommender";
    private static final String CIRCLE_ID = "circleId";

    /**
     * These are per-entry keys in the reply's shares array, read by processSharesResponse.
     */
    private static final String SMS_DATA = "smsData";
    private static final String SENT_SMS = "sentSMS";

    /**
     * processSharesResponse fills this with myUserId, the id its caller passes in.
     */
    public final String mUserId;

    public FamilyMember mMember;
    /**
     * This starts true, so an Invite not built from a server reply never causes a text in sendSms.
     * processSharesResponse overwrites it with sentSMS, which reads as false when the key is
     * absent.
     */
    public boolean mSentSms = true;
    /**
     * These are the texts still to send for this entry. The list stays null when the reply entry
     * has no smsData.
     */
    public List<SmsData> mSmsDataList;

    /**
     * One text to send: the target phone, message body and link, plus the user id passed on to
     * SmsSenderService.
     */
    public static class SmsData {
        public String mUserId;
        public String mPhone;
        public String mMessage;
        public String mUrl;
    }

    /**
     * These are top-level counters of the reply, copied into ShareAppData; missing keys become 0
     * or false.
     */
    private static final String TOTAL_SENT = "totalSent";
    private static final String REQUIRED_FOR_PREMIUM = "requiredForPremium";
    private static final String IS_PREMIUM = "isPremium";
    private static final String FREE_PREMIUM_EARNED = "freePremiumEarned";

    public Invite(String userId, String email, String phone) {
        mUserId = userId;
        mMember = new FamilyMember();
        mMember.id = userId;
        mMember.loginEmail = email;
        mMember.phoneNumber = phone;
    }

    public Invite(FamilyMember member) {
        mUserId = member.getId();
        mMember = member;
    }

    /**
     * This constructor leaves mMember null. processSharesResponse uses it and fills only the SMS
     * fields.
     */
    public Invite(String userId) {
        mUserId = userId;
    }

    /**
     * This is the retry path for texts the device failed to send. The phone must parse with no
     * default region, so in practice it must start with + and a country code; otherwise the
     * failure is dropped. For example, +1 415 555 0100 gives country code 1 and national number
     * 4155550100, which forceSms sends to the platform.
     */
    private static SmsSenderService.SmsSendResultListener mFailedListener = new SmsSenderService.SmsSendResultListener() {
        @Override
        public void onSuccess(Context context, Bundle data) {}

        @Override
        public void onFailure(Context context, String userId, String phone, String message,
                              Bundle data) {
            Phonenumber.PhoneNumber phoneNumUtil = null;
            try {
                phoneNumUtil = PhoneNumberUtil.getInstance().parse(phone, null);
            } catch (NumberParseException ignored) {
            }
            // Any phone number that is invalid at this point we should ignore.
            if (phoneNumUtil != null && phoneNumUtil.hasCountryCode() && phoneNumUtil.hasNationalNumber()) {
                try {
                    // The circle comes from whatever circle is active when the failure arrives,
                    // which can differ from the circle the invite was sent for.
                    boolean failedThroughClient = data.getBoolean("com.miritec.android.core.services.EXTRA_SMS_PERMISSION_GRANT_FAILED");
                    String type = data.getString("com.miritec.android.core.services.SMS_TYPE");
                    String circleId = CircleManager.getInstance(context).getActiveCircleId();
                    Analytics.track("sms-through-platform");
                    forceSms(context, type, circleId, userId, phoneNumUtil.getNationalNumber() + "", phoneNumUtil.getCountryCode(), !failedThroughClient);
                } catch (ApiException exc) {
                    // An API failure here is only logged and tracked. It is not rethrown to
                    // SmsSenderService.
                    Logger.error(LOG_TAG, "Failed to resend SMS invite through API", exc);
                    Analytics.track("sms-platform-fail", "retry_count", data.getInt("com.miritec.android.core.services.SMS_RETRY_COUNT"), "exception",
                            exc.toString());
                }
            }

        }
    };


    /**
     * With null or empty contactIds this returns an empty ShareAppData and makes no network call.
     * Each id is a contacts lookup key. A contact with no display-name row is skipped, while a
     * contact with no emails or usable phones is still sent with its name alone. Network, parse
     * and server errors surface as ApiException.
     */
    public static ShareAppData sendShareInvites(Context c, String myUserId, String circleId, String[] contactIds)
            throws ApiException {
        ShareAppData ret = new ShareAppData();
        JSONArray aShares = new JSONArray();
        if (contactIds != null && contactIds.length != 0) {
            for (String lookupKey : contactIds) {
                JSONObject jo = new JSONObject();

                FamilyMemberFeatures features = new FamilyMemberFeatures.Builder()
                        .setPendingInvite(true)
                        .build();
                FamilyMember fm = new FamilyMember();
                fm.features = features;

                // Name
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                final Cursor nameCursor = c.getContentResolver().query(
                        lookupUri,
                        new String[]{Contacts.DISPLAY_NAME},
                        null, null, null);
                // If the lookup key resolves to no display-name row, the contact is left out of
                // the request.
                if (!nameCursor.moveToNext()) {
                    nameCursor.close();
                    continue;
                }

                String name = null;
                try {
                    name = nameCursor.getString(0);
                    jo.put("name", name);
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Could not set name", e);
                    // The finally block still closes the cursor before this continue takes effect.
                    continue;
                } finally {
                    nameCursor.close();
                }

                // Emails
                JSONArray emails = new JSONArray();
                Cursor emailCursor = c.getContentResolver().query(
                        Data.CONTENT_URI,
                        new String[]{Email.DATA},
                        Data.MIMETYPE + " = ? AND " + Data.LOOKUP_KEY + " = ?",
                        new String[]{Email.CONTENT_ITEM_TYPE, lookupKey},
                        null);
                // Every email row of the contact is collected in provider order, and the first one
                // becomes fm.loginEmail below.
                while (emailCursor.moveToNext()) {
                    try {
                        emails.put(emails.length(), emailCursor.getString(0));
                    } catch (JSONException e) {
                        Logger.error(LOG_TAG, "Cannot add email", e);
                    }
                }

                if (emails.length() > 0) {
                    try {
                        jo.put("email", emails);

                        fm.loginEmail = emails.getString(0);
                    } catch (JSONException e) {
                        Logger.error(LOG_TAG, "Cannot add email", e);
                    }
                }

                emailCursor.close();

                // Phone Numbers
                Cursor cursor = c.getContentResolver().query(
                        Data.CONTENT_URI,
                        new String[]{Phone.NUMBER},
                        Data.MIMETYPE + " = ? AND " + Data.LOOKUP_KEY + " = ?",
                        new String[]{Phone.CONTENT_ITEM_TYPE, lookupKey},
                        null
                );
                JSONArray phones = new JSONArray();
                JSONArray countryCodes = new JSONArray();
                // phones and countryCodes are parallel arrays, so index i of each comes from the
                // same number. For example, "+1 415-555-0100" yields "4155550100" and "1". Empty
                // and unparsable numbers are skipped in both arrays at once, which keeps them
                // aligned.
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(0);
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    Phonenumber.PhoneNumber number = CountryCodeUtils.parsePhoneNumber(c, phoneNumber);
                    // Ignore invalid phone numbers.
                    if (number == null || !number.hasCountryCode() || !number.hasNationalNumber()) {
                        continue;
                    }
                    phones.put(number.getNationalNumber() + "");
                    countryCodes.put(number.getCountryCode() + "");
                }
                cursor.close();

                // Both keys are added together, and only when at least one number parsed.
                if (phones.length() > 0) {
                    try {
                        jo.put("phone", phones);
                        jo.put("countryCode", countryCodes);
                    } catch (JSONException e) {
                        Logger.error(LOG_TAG, "Cannot add phone", e);
                    }
                }

                try {
                    aShares.put(aShares.length(), jo);
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Could not add person to array", e);
                }
            }

            // The form fields carry the contacts as one JSON string, recommender set to "0", and
            // the target circle.
            Map<String, String> obj = new HashMap<String, String>();
            try {
                obj.put("shares", aShares.toString());
                obj.put("recommender", "0");
                obj.put("circleId", circleId);

                Response<ResponseBody> response = Life360Platform.getInterface(c).shareLife360(obj).execute();
                // A successful reply with no body is reported as a generic processing error. An
                // unsuccessful reply is turned into an ApiException by
                // Life360Platform.createApiException.
                if (response.isSuccessful()) {
                    JSONObject joResult = null;
                    if (response.body() != null) {
                        joResult = new JSONObject(response.body().string());
                    }
                    if (joResult != null) {
                        Logger.error(LOG_TAG, "Positive response: " + response.body().toString());
                        ret = processSharesResponse(joResult, myUserId);
                        // Texts go out only after the reply is parsed, and only for entries the
                        // server reports as not yet texted.
                        sendSms(c, SHARES, ret.aShares);
                    } else {
                        throw new ApiException(c.getString(R.string.generic_processing_error));
                    }
                } else {
                    throw Life360Platform.createApiException(c, response);
                }

            } catch (IOException e) {
                Logger.error(LOG_TAG, "Could not send invites", e);
                throw new ApiException(c, e);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, "Could not parse response", e);
                throw new ApiException(c, e);
            }
        }

        return ret;
    }

    /**
     * The context is replaced by what ColorResolver.resolve returns; if that result or the list is
     * null, nothing is sent. Entries with mSentSms true or no SMS data are skipped. Every SmsData
     * of the remaining entries goes to SmsSenderService with mFailedListener, so failures on the
     * device fall back to forceSms.
     */
    private static void sendSms(Context c, String type, List<Invite> shares) throws ApiException {
        c = ColorResolver.resolve(c);

        if (c == null || shares == null) {
            return;
        }

        for (Invite s : shares) {
            if (!s.mSentSms && s.mSmsDataList != null) {
                for (Invite.SmsData d : s.mSmsDataList) {
                    Logger.error(LOG_TAG, "Sending sms to: " + d.mPhone);
                    SmsSenderService.sendSmsWithLink(c, type, d.mUserId, d.mPhone, d.mMessage, d.mUrl, 0, mFailedListener);
                }
            }
        }
    }

    /**
     * Invites the contacts (lookup keys) into the circle, as sendShareInvites does for the signed-in
     * user: known users join, the others are invited and texted where the server did not. The
     * server keeps no age groups, so ageGroups is not sent.
     */
    public static void sendAddMembers(Context context, String circleId, String[] contactIds, Map<String, ?> ageGroups)
            throws ApiException {
        // The signed-in user's id from SessionManager becomes the myUserId stamped on each parsed
        // entry and SmsData.
        sendShareInvites(context, SessionManager.getInstance(context).getUserId(), circleId, contactIds);
    }

    /**
     * Asks the platform to text one number itself. It sends a single-entry shares list holding one
     * phone and its country code, with smsOnly "1", and includes circleId only when it is not
     * null. Only type "shares" leads to a request; any other type is logged at debug level and
     * nothing is sent.
     */
    public static void forceSms(Context c, String type, String circleId, String userId, String phone, int countryCode, boolean shouldGrantClientPerms) throws ApiException {
        Map<String, String> obj = new HashMap<String, String>();

        if (type.equals(SHARES)) {
            try {
                JSONArray aShares = new JSONArray();
                JSONObject jo = new JSONObject();

                JSONArray phones = new JSONArray().put(phone);
                JSONArray countryCodes = new JSONArray().put(countryCode + "");
                jo.put(Invite.PHONE, phones);
                jo.put(Invite.COUNTRY_CODE, countryCodes);
                aShares.put(jo);

                obj.put(Invite.SHARES, aShares.toString());
                obj.put(Invite.SMS_ONLY, "1");
                if (circleId != null) {
                    obj.put(Invite.CIRCLE_ID, circleId);
                }
                Response<ResponseBody> response = Life360Platform.getInterface(c).shareLife360(obj).execute();
                if (!response.isSuccessful()) {
                    throw Life360Platform.createApiException(c, response);
                }
            } catch (IOException e) {
                throw new ApiException(c, e);
            } catch (JSONException e) {
                throw new ApiException(c, e);
            }
        } else {
            Logger.debug(LOG_TAG, "Used to call old reinvites endpoint.");
        }
    }

    /**
     * Throws JSONException when the reply lacks a shares array, and sendShareInvites wraps that as
     * ApiException. One Invite is made per entry in reply order. Missing phone, message or url
     * values become empty strings through optString.
     */
    private static ShareAppData processSharesResponse(JSONObject joResult, String myUserId) throws JSONException {
        JSONArray array = joResult.getJSONArray(SHARES);
        List<Invite> entries = new ArrayList<Invite>(array.length());

        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.getJSONObject(i);
            Invite entry = new Invite(myUserId);

            entry.mSentSms = jo.optBoolean(SENT_SMS);

            // sms data
            JSONArray jaSmsData = jo.optJSONArray(SMS_DATA);

            if (jaSmsData != null) {
                entry.mSmsDataList = new ArrayList<Invite.SmsData>(jaSmsData.length());

                for (int j = 0; j < jaSmsData.length(); j++) {
                    JSONObject s = jaSmsData.getJSONObject(j);
                    SmsData d = new SmsData();
                    d.mUserId = myUserId;
                    d.mPhone = s.optString(PHONE);
                    d.mMessage = s.optString(MESSAGE);
                    d.mUrl = s.optString(URL);
                    entry.mSmsDataList.add(d);
                }
            }

            entries.add(entry);
        }

        ShareAppData ret = new ShareAppData();
        ret.aShares = entries;
        ret.aTotalSent = joResult.optInt(TOTAL_SENT);
        ret.aRequiredForPremium = joResult.optInt(REQUIRED_FOR_PREMIUM);
        ret.aIsPremium = joResult.optBoolean(IS_PREMIUM);
        ret.aFreePremiumEarned = joResult.optInt(FREE_PREMIUM_EARNED);

        return ret;
    }
}
