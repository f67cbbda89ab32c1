/*
 * Models a pending circle invitation, built by fromJSON and fromJSONArray from the server's invite
 * list, by createBranchInvite from known values, or rebuilt from a Parcel. getInvitesFromApi
 * fetches the list, while accept and decline post the invite's secret to a URL built from its id;
 * accept also triggers a circle and feature refresh afterwards. All three network methods turn
 * IOException and JSONException into ApiException. Equality and hashing depend only on the id.
 */
package com.miritec.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingInvite implements Parcelable {

    private static final String LOG_TAG = "PendingInvite";

    private String mId;
    private String mSecret;
    private String mInviteeFirstName;
    private String mInviteeLastName;
    private String mInviteePhone;
    private String mInviteeEmail;
    private String mInvitedByFirstName;
    private String mInvitedByLastName;
    private Circle mCircle;

    public static final String INVITES_PENDING_URL = "https://api.circles.example/v3/users/invites/pending";
    public static final String ACCEPT_URL = "https://api.circles.example/v3/invites/%s/accept";
    public static final String DECLINE_URL = "https://api.circles.example/v3/invites/%s/decline";

    /**
     * The constructor is private, so instances come only from the factory methods, JSON parsing or
     * a Parcel.
     */
    private PendingInvite() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them (id, invitee first, last,
     * email, phone, inviter first, last, circle, secret); changing one side without the other
     * shifts every later value.
     */
    public PendingInvite(Parcel source) {
        mId = source.readString();
        mInviteeFirstName = source.readString();
        mInviteeLastName = source.readString();
        mInviteeEmail = source.readString();
        mInviteePhone = source.readString();
        mInvitedByFirstName = source.readString();
        mInvitedByLastName = source.readString();
        mCircle = source.readParcelable(
                getClass().getClassLoader());
        mSecret = source.readString();
    }

    /**
     * Invitee last name, email and both inviter names stay null here; writeString and readString
     * carry null through a Parcel, so such an invite still round-trips.
     */
    public static PendingInvite createBranchInvite(String inviteId, String secret, String inviteeFirstName, String inviteePhone, Circle circle){
        PendingInvite pi = new PendingInvite();
        pi.mId = inviteId;
        pi.mSecret = secret;
        pi.mInviteeFirstName = inviteeFirstName;
        pi.mInviteePhone = inviteePhone;
        pi.mCircle = circle;
        return pi;
    }

    /**
     * The getJSONObject and getString calls make the invitedBy, invite and circle objects, plus
     * udid, secret and firstName, required, and throw JSONException if any is missing; the
     * optString fields fall back to an empty string instead.
     */
    public static PendingInvite fromJSON(JSONObject _user) throws JSONException {
        PendingInvite pendingInvite = new PendingInvite();

        // invitedBy
        JSONObject invitedBy = _user.getJSONObject("invitedBy");
        pendingInvite.mInvitedByFirstName = invitedBy.optString("firstName");
        pendingInvite.mInvitedByLastName = invitedBy.optString("lastName");

        // invite
        JSONObject invite = _user.getJSONObject("invite");
        pendingInvite.mId = invite.getString("udid");
        pendingInvite.mSecret = invite.getString("secret");
        pendingInvite.mInviteeFirstName = invite.getString("firstName");
        pendingInvite.mInviteeLastName = invite.optString("lastName");
        pendingInvite.mInviteePhone = invite.optString("phone");
        pendingInvite.mInviteeEmail = invite.optString("email");

        // circle
        JSONObject circle = _user.getJSONObject("circle");
        Circle c = Circle.fromJson(circle);
        pendingInvite.mCircle = c;

        return pendingInvite;
    }

    public static ArrayList<PendingInvite> fromJSONArray(JSONArray rawInvites)
            throws JSONException {

        // Capacity is preset to the array length, and one malformed element throws out of the
        // loop, so no partial list is returned.
        ArrayList<PendingInvite> invites = new ArrayList<PendingInvite>(
                rawInvites.length());

        for (int i = 0; i < rawInvites.length(); i++) {
            invites.add(PendingInvite.fromJSON(rawInvites.getJSONObject(i)));
        }

        return invites;
    }

    /**
     * Network failures, unparsable bodies and non-success statuses all come out as
     * ApiException, so callers handle a single exception type.
     */
    public static ArrayList<PendingInvite> getInvitesFromApi(Context context) throws ApiException {
        try {
            HttpClient.ApiResponse response = ApiClient.get(context, INVITES_PENDING_URL);
            // A status that HttpStatus.isSuccessful rejects is raised with the server's status and
            // message, and the body is not parsed.
            if (HttpStatus.isSuccessful(response.status))
                return fromJSONArray(response.data);
            else
                throw new ApiException(response.status, response.message);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not contact Circlemap", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Problem", e);
            throw new ApiException(context, e);
        }
    }

    public void decline(Context context) throws ApiException {
        // The id fills the %s in the path, and the secret goes as a post parameter so the server
        // can check it against the invite.
        String url = String.format(DECLINE_URL, mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("secret", mSecret);
        try {
            // Success is judged only by the status; the response body is not read.
            HttpClient.ApiResponse response = ApiClient.post(context, url, params);
            if (!HttpStatus.isSuccessful(response.status)) {
                throw new ApiException(response.status, response.message);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not connect", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Unexpected response", e);
            throw new ApiException(context, e);
        }
    }

    public void accept(Context context) throws ApiException {
        String url = String.format(ACCEPT_URL, mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("secret", mSecret);
        try {
            HttpClient.ApiResponse response = ApiClient.post(context, url, params);
            if (!HttpStatus.isSuccessful(response.status)) {
                throw new ApiException(response.status, response.message);
            }
            // Refresh local data now that the invite was accepted
            UpdateService.sendGetAllCircles(context);

            // This runs only after the status check passes, so a rejected accept leaves local
            // circles and features untouched.
            Features.update(context, true);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not connect", e);
            throw new ApiException(context, e);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Unexpected response", e);
            throw new ApiException(context, e);
        }
    }

    @Override
    public int describeContents() {
        // Returns zero because nothing written to the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mInviteeFirstName);
        dest.writeString(mInviteeLastName);
        dest.writeString(mInviteeEmail);
        dest.writeString(mInviteePhone);
        dest.writeString(mInvitedByFirstName);
        dest.writeString(mInvitedByLastName);
        // The circle is written as a nested Parcelable, and the Parcel constructor reads it back
        // using this class's class loader.
        dest.writeParcelable(mCircle, 0);
        dest.writeString(mSecret);
    }

    /**
     * Parcelable requires this field so that Android can rebuild instances, and createFromParcel
     * hands off to the Parcel constructor.
     */
    public static final Parcelable.Creator<PendingInvite> CREATOR = new Parcelable.Creator<PendingInvite>() {
        public PendingInvite createFromParcel(Parcel source) {
            return new PendingInvite(source);
        }

        public PendingInvite[] newArray(int size) {
            return new PendingInvite[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getInviteeFirstName() {
        return mInviteeFirstName;
    }

    public String getInviteeLastName() {
        return mInviteeLastName;
    }

    public String getInviteeEmail() {
        return mInviteeEmail;
    }

    public String getInvitedByFirstName() {
        return mInvitedByFirstName;
    }

    public String getInvitedByLastName() {
        return mInvitedByLastName;
    }

    public Circle getCircle() {
        return mCircle;
    }

    /**
     * Returns the same field as getId.
     */
    public String getInviteId() {
        return this.mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PendingInvite) {
            PendingInvite pi = (PendingInvite) o;
            // Two invites are equal when their ids match, whatever their names, secret or circle.
            if (this.getId().equals(pi.getId())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Only mId is hashed, matching equals, and a null id hashes to 0.
        return mId != null ? mId.hashCode() : 0;
    }

}
