/*
 * Creates, resends and shares circle invitations through the server's invite and share endpoints,
 * then texts from the device any recipient whose reply entry is marked as not yet texted. Request
 * bodies are built from an Invite's FamilyMember, from explicit fields or from device contacts,
 * posted with ApiClient, parsed by processInvitesResponse or processSharesResponse, and the parsed
 * invites go to sendSms. The async helpers run the same resend path on the background executor.
 * Every device text reports back through the shared static mFailedListener, whose failure path
 * falls back to forceSms so the server sends the text instead. Server, IO and parse failures
 * surface as RequestException.
 */
package com.miritec.android.models;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.c.a.e;
import com.google.c.a.f;
import com.google.c.a.i;
import com.miritec.android.AppExecutors;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.ShareAppData;
import com.miritec.android.services.SmsSenderService;
import com.miritec.android.services.UpdateService;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.NotificationBuilder;
import com.miritec.android.utils.PhoneUtils;
import com.miritec.android.utils.RequestException;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invite
{
    private static final String LOG_TAG = "Invite";

    /**
     * JSON keys and form parameter names shared by the request builders and the response parsers;
     * USER_ID names the invite's user id both in requests and in replies.
     */
    private static final String INVITES = "invites";
    private static final String USER_ID = "inviteUserId";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String PHONE = "phone";
    private static final String SENT_SMS = "sentSMS";
    private static final String MEMBER = "member";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String SMS_DATA = "smsData";
    private static final String MESSAGE = "message";
    private static final String URL = "url";
    private static final String CIRCLE_ID = "circleId";
    private static final String FEATURE = "feature";

    /**
     * Keys of the share endpoint's request and of the totals in its reply, read by
     * processSharesResponse.
     */
    private static final String SHARES = "shares";
    private static final String RECOMMENDER = "recommender";
    private static final String TOTAL_SENT = "totalSent";
    private static final String SMS_ONLY = "smsOnly";
    private static final String REQUIRED_FOR_PREMIUM = "requiredForPremium";
    private static final String IS_PREMIUM = "isPremium";
    private static final String FREE_PREMIUM_EARNED = "freePremiumEarned";

    /**
     * Wire values for FamilyMember.AgeGroup; only ADULT and CHILD have one, so any other group
     * sends no age group.
     */
    private static final String AGE_GROUP = "ageGroup";
    private static final String AGE_GROUP_ADULT = "adult";
    private static final String AGE_GROUP_CHILD = "child";

    /**
     * SMS type tag for resends of existing invites; sendSms hands it to SmsSenderService, and the
     * listener and forceSms compare against it to decide on tracking and on checking the reply.
     */
    public static final String REINVITES = "reinvites";

    /**
     * One listener is handed to SmsSenderService for every text sent by sendSms, so its callbacks
     * take all per-text context (type, retry count, permission outcome) from the Bundle rather
     * than from captured state.
     */
    private static SmsSenderService.SmsSendResultListener mFailedListener = new SmsSenderService.SmsSendResultListener()
    {
        @Override
        public void onSuccess(Context context, Bundle data)
        {
            // Starts empty so that a missing Bundle leaves the type unmatched and nothing is
            // tracked.
            String smsType = "";

            if (null != data)
            {
                smsType = data.getString("com.miritec.android.services.SMS_TYPE");
            }

            if (smsType.equals(REINVITES))
            {
                Analytics.track("reinvite-send-success");
            }
        }

        @Override
        public void onFailure(Context context, String inviteId, String phoneNumber, String circleId, Bundle data)
        {
            // The phone number is parsed again here; a parse exception is swallowed and leaves p
            // null, so the server fallback is skipped for an unparseable number.
            i.a_2 p = null;
            try
            {
                p = f.a().a(phoneNumber, null);
            }
            catch (e ignored)
            {
            }

            // Only numbers for which both p.a() and p.c() hold are retried through the server, the
            // same test applied when contacts are collected.
            if (p != null && p.a() && p.c())
            {
                try
                {
                    // A missing flag reads as false, which forceSms then receives inverted as
                    // true.
                    boolean permissionGrantFailed = data.getBoolean("com.miritec.android.services.EXTRA_SMS_PERMISSION_GRANT_FAILED");
                    String smsType = data.getString("com.miritec.android.services.SMS_TYPE");

                    if (null != smsType)
                    {
                        if (smsType.equals(REINVITES) )
                        {
                            Logger.log(LOG_TAG, "SMS permission not granted, sending externally...");
                            Analytics.track("reinvite-send-sms-not-supported");
                        }
                    }

                    // The retry targets whichever circle is currently active in CircleDataManager.
                    String activeCircleId = CircleDataManager.getInstance(context).getActiveCircleId();

                    Analytics.track("sms-through-platform");
                    // The phone goes as the decimal string of p.d() and the country code as p.b(),
                    // the same form createInviteJson uses.
                    forceSms(context, smsType, activeCircleId, inviteId, "" + p.d(), p.b(), permissionGrantFailed == false);
                }
                catch (RequestException e)
                {
                    // A failed fallback is only logged and tracked together with the retry count
                    // from the Bundle; no further retry starts here.
                    Logger.log(LOG_TAG, "Failed to resend SMS invite through API", e);
                    Analytics.track("sms-platform-fail", "retry_count",
                                    data.getInt("com.miritec.android.services.SMS_RETRY_COUNT"), "exception",
                                    e.toString());
                }
            }
        }
    };

    /**
     * One text to send from the device, filled from an smsData entry of a server reply; sendSms
     * hands each field to SmsSenderService.sendSmsWithLink. Missing keys arrive as empty strings
     * because the parsers use optString.
     */
    public static class SmsData
    {
        public String mUserId;
        public String mPhone;
        public String mMessage;
        public String mUrl;
    }

    /**
     * Leaves mMember null; processInvitesResponse fills the member right after, while share
     * results keep it null, so such invites cannot go through createInviteJson.
     */
    public Invite(String userId)
    {
        this.mUserId = userId;
    }

    /**
     * Builds a minimal FamilyMember carrying only the id, login email and raw phone number.
     */
    public Invite(String userId, String loginEmail, String phoneNumber)
    {
        this.mUserId = userId;
        this.mMember = new FamilyMember();
        this.mMember.id = userId;
        this.mMember.loginEmail = loginEmail;
        this.mMember.phoneNumber = phoneNumber;
    }

    /**
     * Keeps the given member object itself; mUserId is taken from member.getId().
     */
    public Invite(FamilyMember member)
    {
        this.mUserId = member.getId();
        this.mMember = member;
    }

    /**
     * Resends for the active circle only; the circle from getActiveCircle is passed straight on
     * and asyncResendPending reads its id.
     */
    static public void asyncResendActivePending(final Context context)
    {
        final Circle circle = CircleDataManager.getInstance(context).getActiveCircle();
        asyncResendPending(context, circle);
    }

    /**
     * Schedules one background resend per circle held by CircleDataManager, so a failure in one
     * circle is logged on its own and does not stop the others. Returns quietly when no context
     * resolves or no circles are stored.
     */
    static public void asyncResendAllPending(final Context context)
    {
        final Context app = KeyboardUtils.resolveContext(context);
        if (app == null)
        {
            return;
        }

        final Circles circles = CircleDataManager.getInstance(app).getAllCircles();
        if (circles == null)
        {
            return;
        }
        for (final Circle c : circles)
        {
            asyncResendPending(context, c);
        }
    }

    /**
     * Wraps every member that BroadcastHelper returns for the circle in an Invite and posts them
     * all in one request from the background executor. Members are read on the calling thread;
     * only the network call is deferred. No receiver is given, so the outcome appears only in the
     * log.
     */
    static public void asyncResendPending(final Context context, final Circle circle)
    {
        List<FamilyMember> members = BroadcastHelper.getCircleMembers(context, circle.getId());
        // An empty member list means nothing to post, so no task is queued.
        if (members.isEmpty())
        {
            return;
        }

        // Pre-sized to the member count and final so the Runnable below can capture it.
        final List<Invite> invites = new ArrayList<Invite>(members.size());
        for (FamilyMember member : members)
        {
            invites.add(new Invite(member));
        }

        AppExecutors.getBackgroundExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Goes through the REINVITES path of resend, so texts sent afterwards are
                    // tracked as reinvites.
                    Invite.resend(context, circle.getId(), invites);
                }
                catch (RequestException e)
                {
                    Logger.log(LOG_TAG, "Failed to resend invite.", e);
                }
            }
        });
    }

    /**
     * Single-invite form that goes through the list version, so the same checks and result codes
     * apply.
     */
    static public void asyncResendInvite(final Context context,
                                         final String circleId,
                                         final Invite invite,
                                         final ResultReceiver resultReceiver)
    {
        Invite.asyncResendInvites(context, circleId, Collections.singletonList(invite), resultReceiver);
    }

    /**
     * A null member returns without calling the receiver, so a caller waiting on resultReceiver
     * gets no reply in that case.
     */
    static public void asyncResendInvite(final Context context,
                                         final String circleId,
                                         final FamilyMember member,
                                         final ResultReceiver resultReceiver)
    {
        if (member == null)
        {
            return;
        }

        Invite.asyncResendInvite(context, circleId, new Invite(member), resultReceiver);
    }

    /**
     * Form without a receiver: the outcome is only logged.
     */
    static public void asyncResendInvites(final Context context,
                                          final String circleId,
                                          final List<Invite> invites)
    {
        asyncResendInvites(context, circleId, invites, null);
    }

    /**
     * Posts the invites as REINVITES on the background executor and reports 0 to resultReceiver on
     * success or 1 on RequestException. The early returns for an empty circle id, an unresolved
     * context or a null or empty list never call the receiver.
     */
    static public void asyncResendInvites(final Context context,
                                          final String circleId,
                                          final List<Invite> invites,
                                          final ResultReceiver resultReceiver)
    {
        final Context app = KeyboardUtils.resolveContext(context);
        if (TextUtils.isEmpty(circleId) || app == null || TextUtils.isEmpty(circleId))
        {
            return;
        }

        if (invites == null || invites.isEmpty())
        {
            return;
        }

        // Forwards the outcome of the background resend to the caller's receiver
        final ResultReceiver rr = new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                // With a null Handler, ResultReceiver runs onReceiveResult on the thread that
                // calls send, here the background thread, so the caller's receiver is invoked from
                // that thread; a null caller receiver drops the result.
                if (null != resultReceiver)
                {
                    resultReceiver.send(resultCode, resultData);
                }
            }
        };

        AppExecutors.getBackgroundExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Invite.resend(app, circleId, invites);
                    // 0 marks success and is sent only after resend returns, which includes
                    // queuing any device texts with SmsSenderService.
                    rr.send(0, null);
                }
                catch (RequestException e)
                {
                    // 1 marks failure; no exception detail travels in the Bundle.
                    rr.send(1, null);
                    Logger.log(LOG_TAG, "Failed to resend invites.", e);
                }
            }
        });
    }

    /**
     * Reads the number through the member's parsed value p. With no number, -1 is passed as the
     * country code and null as the phone, so the phone key is left out. The age group comes from
     * the member's relation when one exists. Requires mMember to be set.
     */
    private static JSONObject createInviteJson(Invite invite) throws JSONException
    {
        final i.a_2 p = invite.mMember.getPhoneNumber();

        return createInviteJson(
                invite.mUserId,
                invite.mMember.getFullName(),
                invite.mMember.getEmail(),
                p != null ? p.b(): -1,
                p != null ? Long.toString(p.d()) : null,
                invite.mMember.relation != null ? invite.mMember.relation.ageGroup : null
                               );
    }

    /**
     * Builds one element of the invites array. USER_ID and NAME are always put (org.json drops a
     * key whose value is null), while email and phone are added only when non-empty, the country
     * code only when PhoneUtils.isValidCountryCode accepts it, and the age group only for ADULT or
     * CHILD. The country code goes in as a number here.
     */
    private static JSONObject createInviteJson(String userId, String name, String email, int contryCode, String phone, FamilyMember.AgeGroup ageGroup) throws JSONException
    {
        JSONObject invJson = new JSONObject();

        invJson.put(USER_ID, userId);

        if (!TextUtils.isEmpty(email))
        {
            invJson.put(EMAIL, email);
        }

        if (PhoneUtils.isValidCountryCode(contryCode))
        {
            invJson.put(COUNTRY_CODE, contryCode);
        }

        if (!TextUtils.isEmpty(phone))
        {
            invJson.put(PHONE, phone);
        }

        invJson.put(NAME, name);

        // Any other AgeGroup value adds no key, so the server sees no age group for it.
        if (ageGroup != null)
        {
            if (ageGroup == FamilyMember.AgeGroup.ADULT)
            {
                invJson.put(AGE_GROUP, AGE_GROUP_ADULT);
            }
            else if (ageGroup == FamilyMember.AgeGroup.CHILD)
            {
                invJson.put(AGE_GROUP, AGE_GROUP_CHILD);
            }
        }

        return invJson;
    }

    /**
     * Asks the server to send a text itself when the device could not. The "shares" type posts a
     * single-recipient share with smsOnly set; every other type posts a single invite for userId
     * to the circle's invites endpoint. phone and countryCode are each wrapped in one-element
     * arrays, the array form also used for device contacts. Only for REINVITES is the reply body
     * examined.
     */
    public static void forceSms(Context context, String smsType, String circleId, String userId, String phone, int countryCode,
            boolean forceSms) throws RequestException
    {
        try
        {
            Map<String, String> params = new HashMap<String, String>();

            HttpClient.ApiResponse response = null;

            if (smsType.equals("shares"))
            {
                JSONObject jsonInvite = new JSONObject().put("phone", new JSONArray().put(phone)).put("countryCode",
                        new JSONArray().put("" + countryCode));
                JSONArray jsonArray = new JSONArray().put(jsonInvite);
                params.put(SHARES, jsonArray.toString());

                params.put(SMS_ONLY, "1");
                // circleId is optional for shares and is left out when null.
                if (circleId != null) {
                    params.put(CIRCLE_ID, circleId);
                }

                response = ApiClient.postRequest(context, "https://api.example/v3/share", params);
            }
            else
            {
                JSONObject jsonInvite = new JSONObject().put(USER_ID, userId).put("phone", new JSONArray().put(phone))
                        .put("countryCode", new JSONArray().put("" + countryCode));
                JSONArray jsonArray = new JSONArray().put(jsonInvite);
                params.put(INVITES, jsonArray.toString());

                params.put(SMS_ONLY, "1");

                response = ApiClient.postRequest(context,
                        String.format("https://api.example/v3/circles/%1$s/invites", circleId), params);
            }

            // A non-success status throws with the server's status and message, whatever the type.
            if (HttpStatus.isSuccessful(response.status))
            {
                // Other types return as soon as the status is successful, without reading the
                // body.
                if (smsType.equals(REINVITES))
                {
                    Logger.log(LOG_TAG, "Requesting reinvite through platform");

                    KeyboardUtils.resolveContext(context);

                    try
                    {
                        // Only the first entry of the reply's invites array is examined, since a
                        // single invite was posted.
                        JSONArray invites = response.body.getJSONArray("invites");

                        if (invites.length() > 0)
                        {
                            JSONObject invite = invites.getJSONObject(0);

                            // A missing sentSMS counts as 0, so a reply that does not confirm the
                            // send shows the failure notification and is tracked as not allowed.
                            if (invite.optInt("sentSMS", 0) == 0)
                            {
                                showFailedIntlNotification(context);

                                Analytics.track("reinvite-country-result", "type", "not_allowed");
                            }
                            else
                            {
                                Logger.log(LOG_TAG, "Sms successfully send via platform");
                                Analytics.track("reinvite-country-result", "type", "allowed");
                            }
                        }
                        else
                        {
                            // An empty invites array is treated as a processing error and thrown
                            // with the generic error text.
                            throw new RequestException(context, new Throwable(context
                                    .getString(R.string.generic_processing_error)));
                        }

                    }
                    catch (JSONException e)
                    {
                        // A malformed reply body is wrapped the same way as request-building
                        // errors below.
                        throw new RequestException(context, e);
                    }
                }
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }
        }
        catch (JSONException e)
        {
            throw new RequestException(context, e);
        }
        catch (IOException e)
        {
            throw new RequestException(context, e);
        }
    }

    /**
     * Turns the invites reply into Invite objects in reply order. Each entry must hold USER_ID and
     * MEMBER, or getString throws JSONException and the whole parse fails. sentSMS defaults to 1,
     * so an entry without it counts as already texted and sendSms skips it.
     */
    private static List<Invite> processInvitesResponse(JSONObject response) throws JSONException
    {
        final JSONArray invites = response.getJSONArray(INVITES);
        final List<Invite> result = new ArrayList<Invite>(invites.length());
        for (int i = 0; i < invites.length(); i++)
        {
            final JSONObject jsonInvite = invites.getJSONObject(i);
            final Invite resultInvite = new Invite(jsonInvite.getString(USER_ID));
            // MEMBER is read with getString, so its value reaches FamilyMember.fromJson as text.
            resultInvite.mMember = FamilyMember.fromJson(jsonInvite.getString(MEMBER));
            // Example: sentSMS 0 gives false and the entry's smsData is texted from the device;
            // sentSMS 2, or no sentSMS at all, gives true.
            resultInvite.mSentSms = jsonInvite.optInt(SENT_SMS, 1) > 0;

            // Without smsData, mSmsDataList stays null and sendSms has nothing to send for this
            // invite.
            final JSONArray jsonSmsDataList = jsonInvite.optJSONArray(SMS_DATA);
            if (jsonSmsDataList != null)
            {
                final List<SmsData> smsDataList = new ArrayList<SmsData>(jsonSmsDataList.length());

                for (int j = 0; j < jsonSmsDataList.length(); j++)
                {
                    final JSONObject jsonSmsData = jsonSmsDataList.getJSONObject(j);
                    SmsData smsData = new SmsData();
                    // Fields missing from an entry become empty strings through optString.
                    smsData.mUserId = jsonSmsData.optString(USER_ID);
                    smsData.mPhone = jsonSmsData.optString(PHONE);
                    smsData.mMessage = jsonSmsData.optString(MESSAGE);
                    smsData.mUrl = jsonSmsData.optString(URL);
                    smsDataList.add(smsData);
                }

                resultInvite.mSmsDataList = smsDataList;
            }

            result.add(resultInvite);
        }

        return result;
    }

    /**
     * Parses the share reply into ShareAppData. Each shares entry becomes an Invite for
     * originalUserId with no member, and every SmsData carries originalUserId rather than any id
     * in the reply. Unlike invites, a missing sentSMS reads as false, so such entries are texted
     * from the device. Totals default to 0 or false when absent.
     */
    private static ShareAppData processSharesResponse(JSONObject response, String originalUserId) throws JSONException
    {
        final JSONArray invites = response.getJSONArray(SHARES);
        final List<Invite> result = new ArrayList<Invite>(invites.length());
        for (int i = 0; i < invites.length(); i++)
        {
            final JSONObject jsonInvite = invites.getJSONObject(i);
            final Invite resultInvite = new Invite(originalUserId);

            resultInvite.mSentSms = jsonInvite.optBoolean(SENT_SMS);

            final JSONArray jsonSmsDataList = jsonInvite.optJSONArray(SMS_DATA);
            if (jsonSmsDataList != null)
            {
                resultInvite.mSmsDataList = new ArrayList<SmsData>(jsonSmsDataList.length());

                for (int j = 0; j < jsonSmsDataList.length(); j++)
                {
                    final JSONObject jsonSmsData = jsonSmsDataList.getJSONObject(j);
                    SmsData smsData = new SmsData();
                    // The caller's id is used for every text, so SmsSenderService sees the
                    // sender's user id for shares.
                    smsData.mUserId = originalUserId;
                    smsData.mPhone = jsonSmsData.optString(PHONE);
                    smsData.mMessage = jsonSmsData.optString(MESSAGE);
                    smsData.mUrl = jsonSmsData.optString(URL);
                    resultInvite.mSmsDataList.add(smsData);
                }

            }

            result.add(resultInvite);
        }

        ShareAppData smsAndData = new ShareAppData();
        smsAndData.aShares = result;
        smsAndData.aTotalSent = response.optInt(TOTAL_SENT);
        smsAndData.aRequiredForPremium = response.optInt(REQUIRED_FOR_PREMIUM);
        smsAndData.aIsPremium = response.optBoolean(IS_PREMIUM);
        smsAndData.aFreePremiumEarned = response.optInt(FREE_PREMIUM_EARNED);

        return smsAndData;
    }

    /**
     * Posts one invite for an existing user id to the circle and texts any recipient the reply
     * marks as not sent, using the INVITES type. No age group is sent. Status failures, and JSON
     * or IO failures with their cause kept, become RequestException.
     */
    public static void resend(Context context, String circleId, String userId, String name, String email, int contryCode, String phone,
            String feature) throws RequestException
    {
        try
        {
            JSONObject invJson = createInviteJson(userId, name, email, contryCode, phone, null);
            Map<String, String> params = new HashMap<String, String>();

            // An empty or null feature is sent as "0", so the parameter is always present.
            if (!TextUtils.isEmpty(feature))
            {
                params.put(FEATURE, feature);
            }
            else
            {
                params.put(FEATURE, "0");
            }

            JSONArray array = new JSONArray().put(invJson);
            params.put(INVITES, array.toString());
            HttpClient.ApiResponse response = ApiClient.postRequest(context,
                    String.format("https://api.example/v3/circles/%1$s/invites", circleId), params);

            if (HttpStatus.isSuccessful(response.status))
            {
                // With the INVITES type the listener tracks no reinvite, and a fallback through
                // forceSms does not check the reply body.
                sendSms(context, INVITES, processInvitesResponse(response.body));
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }

        }
        catch (JSONException e)
        {
            throw new RequestException(context, e);
        }
        catch (IOException e)
        {
            throw new RequestException(context, e);
        }
    }

    /**
     * Posts all invites in one request and texts unsent recipients under the REINVITES type, so
     * later SMS outcomes are tracked as reinvites. Each invite needs mMember set for
     * createInviteJson. No feature parameter is sent. An empty list still posts an empty array, so
     * asyncResendInvites filters it first.
     */
    public static void resend(Context context, String circleId, List<Invite> list) throws RequestException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (final Invite invite : list)
            {
                array.put(createInviteJson(invite));
            }
            Map<String, String> params = new HashMap<String, String>();

            params.put(INVITES, array.toString());

            HttpClient.ApiResponse response = ApiClient.postRequest(context,
                    String.format("https://api.example/v3/circles/%1$s/invites", circleId), params);

            if (HttpStatus.isSuccessful(response.status))
            {
                sendSms(context, REINVITES, processInvitesResponse(response.body));
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }
        }
        catch (IOException e)
        {
            throw new RequestException(context, e);
        }
        catch (JSONException e)
        {
            throw new RequestException(context, e);
        }
    }

    /**
     * Adds a new person to the circle by name with optional email and phone, without a user id,
     * and returns the first invite of the reply after texting unsent recipients. JSON and IO
     * failures are logged and replaced by a RequestException carrying the server_fail text, so
     * callers see only that message.
     */
    public static Invite sendAddMember(Context context, String circleId, String name, String email, int contryCode,
            String phone, String feature) throws RequestException
    {
        try
        {
            JSONObject invJson = new JSONObject();
            invJson.put(NAME, name);
            if (!TextUtils.isEmpty(email))
            {
                invJson.put(EMAIL, email);
            }

            // The country code is sent as a string here, unlike in createInviteJson, and is
            // omitted when not valid.
            if (PhoneUtils.isValidCountryCode(contryCode))
            {
                invJson.put(COUNTRY_CODE, "" + contryCode);
            }

            if (!TextUtils.isEmpty(phone))
            {
                // The phone is sent as given, without parsing.
                invJson.put(PHONE, phone);
            }

            Map<String, String> params = new HashMap<String, String>();

            if (!TextUtils.isEmpty(feature))
            {
                params.put(FEATURE, feature);
            }
            else
            {
                params.put(FEATURE, "0");
            }

            JSONArray array = new JSONArray().put(invJson);
            params.put(INVITES, array.toString());
            HttpClient.ApiResponse response = ApiClient.postRequest(context,
                    String.format("https://api.example/v3/circles/%1$s/invites", circleId), params);

            if (HttpStatus.isSuccessful(response.status))
            {
                final List<Invite> invites = processInvitesResponse(response.body);
                sendSms(context, INVITES, invites);
                // The reply must hold at least one invite, or get(0) throws
                // IndexOutOfBoundsException.
                return invites.get(0);
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }

        }
        catch (JSONException e)
        {
            Logger.log(LOG_TAG, "Unexpected result", e);
            throw new RequestException(context.getString(R.string.server_fail));
        }
        catch (IOException e)
        {
            Logger.log(LOG_TAG, "Could not connect", e);
            throw new RequestException(context.getString(R.string.server_fail));
        }
    }

    /**
     * Reads each selected device contact by lookup key and sends its name, every email and every
     * parseable phone in one invites request with recommender set. It then texts unsent recipients
     * and adds matching pending FamilyMember objects to the cached circle. Contacts without a
     * display-name row are skipped. Returns the parsed invites, or an empty list when no ids are
     * given.
     */
    public static List<Invite> sendAddMembers(Context context, String circleId, String[] contactIds, Map<String, FamilyMember.AgeGroup> ageGroups) throws RequestException
    {
        final JSONArray peopleToAdd = new JSONArray();
        // Stays null until a successful reply is parsed; every other path after the early return
        // throws, so a returned value is non-null.
        List<Invite> result = null;

        if (contactIds == null || contactIds.length == 0)
        {
            return new ArrayList<Invite>(0);
        }
        // Local members collected alongside peopleToAdd, added to the cached circle only after the
        // server accepts the request.
        final List<FamilyMember> members = new ArrayList<FamilyMember>();

        // Prepare the contacts before sending them to
        // server
        for (String contactId : contactIds)
        {
            final JSONObject person = new JSONObject();
            final FamilyMember member = new FamilyMember();
            // Marked as a pending invite before being added to the cached circle.
            member.features.pendingInvite = true;
            // Using the contact's lookup key, get the display name
            final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId);
            final Cursor cursor = context.getContentResolver().query(contactUri,
                    new String[]
                            { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

            // Only the first row is used; the display name fills both firstName and the request's
            // NAME.
            if (cursor.moveToNext())
            {
                final String name = member.firstName = cursor.getString(0);

                try
                {
                    person.put(NAME, name);
                }
                catch (JSONException e)
                {
                    Logger.log(LOG_TAG, "Could not set name", e);
                    // finally closes the name cursor before continue moves on, so a contact whose
                    // name cannot be set is dropped and its cursor still closed.
                    continue;
                }
                finally
                {
                    // The name cursor is closed here whether or not the put succeeds; the else
                    // branch below closes it when there was no row.
                    cursor.close();
                }

                // Query and loop for every email

                final JSONArray emails = new JSONArray();
                // Data rows are matched by MIME type and the same lookup key, so each email of the
                // contact comes back in turn.
                final Cursor emailCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]
                                { ContactsContract.CommonDataKinds.Email.DATA },
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
                        new String[]
                                { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, contactId }, null);
                while (emailCursor.moveToNext())
                {
                    try
                    {
                        // Putting at index emails.length() appends to the end.
                        emails.put(emails.length(), emailCursor.getString(0));
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add email", e);
                    }
                }
                if (emails.length() > 0)
                {
                    try
                    {
                        person.put(EMAIL, emails);
                        // The first email found becomes the member's login email.
                        member.loginEmail = emails.getString(0);
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add email", e);
                    }
                }
                emailCursor.close();

                // Query and loop for every phone number of the
                // contact

                final Cursor phoneCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]
                                { ContactsContract.CommonDataKinds.Phone.NUMBER },
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
                        new String[]
                                { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, contactId }, null);

                final JSONArray phones = new JSONArray();
                final JSONArray countryCodes = new JSONArray();
                while (phoneCursor.moveToNext())
                {
                    final String str = phoneCursor.getString(0);
                    if (!TextUtils.isEmpty(str))
                    {
                        final i.a_2 p = PhoneUtils.parsePhoneNumber(context, str);
                        // Numbers failing p.a() or p.c() are dropped; kept numbers add p.d() and
                        // p.b() at the same index of phones and countryCodes, so the two arrays
                        // stay paired. Example: two valid numbers give two-element arrays in query
                        // order.
                        if (p != null && p.a() && p.c())
                        {
                            phones.put("" + p.d());
                            countryCodes.put("" + p.b());
                            // Only the first kept number is formatted into member.phoneNumber.
                            if (TextUtils.isEmpty(member.phoneNumber))
                            {
                                member.phoneNumber = PhoneUtils.formatPhoneNumber(p);
                            }
                        }
                    }
                }
                phoneCursor.close();

                // With no kept number, neither PHONE nor COUNTRY_CODE is sent.
                if (phones.length() > 0)
                {
                    try
                    {
                        person.put(PHONE, phones);
                        person.put(COUNTRY_CODE, countryCodes);
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add phone", e);
                    }
                }

                // The age group is added only when the map has an entry for this lookup key and it
                // is ADULT or CHILD.
                if (null != ageGroups && ageGroups.containsKey(contactId))
                {
                    final FamilyMember.AgeGroup ageGroup = ageGroups.get(contactId);

                    try
                    {
                        if (ageGroup == FamilyMember.AgeGroup.ADULT)
                        {
                            person.put(AGE_GROUP, AGE_GROUP_ADULT);
                        }
                        else if (ageGroup == FamilyMember.AgeGroup.CHILD)
                        {
                            person.put(AGE_GROUP, AGE_GROUP_CHILD);
                        }
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Count not set age group.", e);
                    }
                }

                try
                {
                    peopleToAdd.put(peopleToAdd.length(), person);
                }
                catch (JSONException e)
                {
                    Logger.log(LOG_TAG, "Could not add person to array", e);
                }
                // The member is kept even if adding the person to the array failed.
                members.add(member);
            }
            else
            {
                cursor.close();
            }
        }

        // Send the contacts to server

        Map<String, String> params = new HashMap<String, String>();

        try
        {
            // If every contact was skipped, an empty array is still posted.
            params.put(INVITES, peopleToAdd.toString());
            params.put(RECOMMENDER, "1");
            HttpClient.ApiResponse response = ApiClient.postRequest(context,
                    String.format("https://api.example/v3/circles/%1$s/invites", circleId), params);

            if (HttpStatus.isSuccessful(response.status))
            {

                // result is set before texting, but a RequestException from sendSms still
                // propagates and nothing is returned.
                final List<Invite> invites = result = processInvitesResponse(response.body);
                sendSms(context, INVITES, invites);

                // Add the new pending members to the cached circle and push the update
                final Circle c = CircleDataManager.getInstance(context).getCircle(circleId);
                // If the circle is not cached, the local members are discarded and only the server
                // holds the new invites.
                if (c != null)
                {
                    for (FamilyMember m : members)
                    {
                        c.addFamilyMember(m);
                    }
                    // UpdateService.updateCircle receives the cached circle once all members have
                    // been added.
                    UpdateService.updateCircle(context, c);
                }
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }
        }
        catch (IOException e)
        {
            Logger.log(LOG_TAG, "Could not send members", e);
            throw new RequestException(context, e);
        }
        catch (JSONException e)
        {
            Logger.log(LOG_TAG, "Could not parse response", e);
            throw new RequestException(context, e);
        }

        return result;
    }

    /**
     * Collects contacts the same way as sendAddMembers, without age groups, but posts them to the
     * share endpoint with recommender 0 and the circle id, then texts unsent share entries under
     * the SHARES type. Returns an empty ShareAppData when no contacts are given, otherwise the
     * totals and per-recipient entries parsed with userId as the sender.
     */
    public static ShareAppData sendShareInvites(Context context, String userId, String circleId, String[] mContacts)
            throws RequestException
    {
        ShareAppData smsAndData = new ShareAppData();

        JSONArray peopleToAdd = new JSONArray();

        if ((mContacts == null)
                || (mContacts != null && mContacts.length == 0))
        {
            return smsAndData;
        }

        // Prepare the contacts before sending them to
        // server
        for (String contactId : mContacts)
        {
            final JSONObject person = new JSONObject();
            final FamilyMember member = new FamilyMember();
            member.features.pendingInvite = true;
            // Using the contact's lookup key, get the display name
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId);
            Cursor cursor = context.getContentResolver().query(contactUri,
                    new String[]
                            { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

            if (cursor.moveToNext())
            {
                final String name = cursor.getString(0);

                try
                {
                    person.put(NAME, name);
                }
                catch (JSONException e)
                {
                    Logger.log(LOG_TAG, "Could not set name", e);
                    continue;
                }
                finally
                {
                    cursor.close();
                }

                // Query and loop for every email

                JSONArray emails = new JSONArray();
                Cursor emailCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]
                                { ContactsContract.CommonDataKinds.Email.DATA },
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
                        new String[]
                                { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, contactId }, null);
                while (emailCursor.moveToNext())
                {
                    try
                    {
                        emails.put(emails.length(), emailCursor.getString(0));
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add email", e);
                    }
                }
                if (emails.length() > 0)
                {
                    try
                    {
                        person.put(EMAIL, emails);
                        member.loginEmail = emails.getString(0);
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add email", e);
                    }
                }
                emailCursor.close();

                // Query and loop for every phone number of the
                // contact

                Cursor phoneCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]
                                { ContactsContract.CommonDataKinds.Phone.NUMBER },
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.LOOKUP_KEY + " = ?",
                        new String[]
                                { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, contactId }, null);

                JSONArray phones = new JSONArray();
                JSONArray countryCodes = new JSONArray();
                while (phoneCursor.moveToNext())
                {
                    final String str = phoneCursor.getString(0);
                    if (!TextUtils.isEmpty(str))
                    {
                        final i.a_2 p = PhoneUtils.parsePhoneNumber(context, str);
                        // Same pairing of phones and countryCodes by index as in sendAddMembers.
                        if (p != null && p.a() && p.c())
                        {
                            phones.put("" + p.d());
                            countryCodes.put("" + p.b());
                        }
                    }
                }
                phoneCursor.close();

                if (phones.length() > 0)
                {
                    try
                    {
                        person.put(PHONE, phones);
                        person.put(COUNTRY_CODE, countryCodes);
                    }
                    catch (JSONException e)
                    {
                        Logger.log(LOG_TAG, "Cannot add phone", e);
                    }
                }

                try
                {
                    peopleToAdd.put(peopleToAdd.length(), person);
                }
                catch (JSONException e)
                {
                    Logger.log(LOG_TAG, "Could not add person to array", e);
                }
            }
            else
            {
                cursor.close();
            }
        }

        Map<String, String> params = new HashMap<String, String>();

        try
        {
            // If every contact was skipped, an empty shares array is still posted.
            params.put(SHARES, peopleToAdd.toString());
            params.put(RECOMMENDER, "0");
            params.put(CIRCLE_ID, circleId);

            HttpClient.ApiResponse response = ApiClient.postRequest(context, "https://api.example/v3/share", params);

            if (HttpStatus.isSuccessful(response.status))
            {
                Logger.log(LOG_TAG, "Positive response: " + response.body.toString());
                smsAndData = processSharesResponse(response.body, userId);
                sendSms(context, SHARES, smsAndData.aShares);
            }
            else
            {
                throw new RequestException(response.status, response.message);
            }
        }
        catch (IOException e)
        {
            Logger.log(LOG_TAG, "Could not send invites", e);
            throw new RequestException(context, e);
        }
        catch (JSONException e)
        {
            Logger.log(LOG_TAG, "Could not parse response", e);
            throw new RequestException(context, e);
        }

        return smsAndData;
    }

    /**
     * Texts every SmsData of each invite whose mSentSms is false; invites marked sent or without
     * data are skipped. Each send passes smsType and the shared mFailedListener, so the callbacks
     * can tell reinvites from other texts and fall back to forceSms. Returns without sending when
     * no context resolves or the list is null.
     */
    private static void sendSms(Context context, String smsType, List<Invite> list) throws RequestException
    {
        Context app = KeyboardUtils.resolveContext(context);
        if (app == null || list == null)
        {
            return;
        }

        for (final Invite invite : list)
        {
            if (!invite.mSentSms && invite.mSmsDataList != null)
            {
                for (SmsData smsData : invite.mSmsDataList)
                {
                    Logger.log(LOG_TAG, "Sending sms to: " + smsData.mPhone);
                    // Each text is queued with SmsSenderService; its success or failure arrives
                    // later through mFailedListener.
                    SmsSenderService.sendSmsWithLink(app, smsType, smsData.mUserId, smsData.mPhone,
                            smsData.mMessage, smsData.mUrl, 0, mFailedListener);
                }
            }
        }
    }

    /**
     * Shown when the server accepts a reinvite but its reply reports sentSMS as 0; tapping it
     * opens MainMapActivity. Every call uses the same tag and id, and FLAG_UPDATE_CURRENT
     * refreshes the extras of the existing PendingIntent.
     */
    static private void showFailedIntlNotification(Context context)
    {
        final PendingIntent pi = PendingIntent.getActivity(context, 0, MainMapActivity.createIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationBuilder builder = new NotificationBuilder(context);
        builder.setTag("com.miritec.android.models.Invite.RESEND_FAILED").setId(1024)
                .setType(NotificationBuilder.NotificationType.DEFAULT)
                .setContentIntent(pi)
                .setContentText(context.getResources().getString(R.string.unable_to_send_resend_invite)).show();
    }

    /**
     * Defaults to true, so an Invite built locally is never texted by sendSms; only the parsers
     * set it from the reply.
     */
    public boolean mSentSms = true;
    /**
     * Null for invites made with the user-id constructor, including every share result.
     */
    public FamilyMember mMember;
    /**
     * Null unless the reply entry had an smsData array.
     */
    public List<SmsData> mSmsDataList;
    /**
     * Set by every constructor; for share results it is the sender's id.
     */
    public final String mUserId;
}
