/*
 * Represents the signed-in account: identity fields, pending invites and a nested Settings tree of
 * map-layer flags, an alert flag, the unit of measure and locale values, all reached through flat
 * getters and setters on one User. fromJson builds a User from a server JSON object, and
 * writeToParcel with the Parcel constructor carry a subset of it between Android components in one
 * fixed field order. The static helpers that call ApiClient (A/B signup flags, user and circle
 * preferences, token deletion) each turn a non-OK status, an I/O failure or a JSON failure into
 * RequestException.
 */
package com.miritec.android.models.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.a.k;
import com.miritec.a.q;
import com.miritec.a.a.b_2;
import com.miritec.android.serialization.TypeAdapters;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.managers.SessionManager;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.partner.CobrandingManager;
import com.miritec.android.utils.AddressFormatter;
import com.miritec.android.utils.HttpStatus;
import com.miritec.android.utils.RequestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    private static final String LOG_TAG = "User";

    public static final String BASE_URL = "https://api.service.example/v3/users";
    public static final String EXCHANGE_URL = BASE_URL;
    public static final String ME_URL = BASE_URL + "/me";
    public static final String AUTH_URL = "https://api.service.example/v3/oauth2/token";
    public static final String CHECK_LOGIN_URL = "https://api.service.example/v3/oauth2/checkLogin";
    public static final String DEVICE_URL = BASE_URL + "/devices";
    public static final String AVATAR_URL = BASE_URL + "/avatar";
    public static final String MARKETING_URL = BASE_URL + "/marketing";
    public static final String LOOKUP_URL = BASE_URL + "/lookup";
    public static final String ISSUES_URL = BASE_URL + "/issues";
    public static final String AB_REGISTRATION_URL = "https://api.service.example/v3/ab/registration";
    public static final String CRIME_PARAM = "settings[crime]";

    private String id = null;
    private String loginEmail = null;
    private String loginPhone = null;
    private String firstName = null;
    private String lastName = null;
    private Settings settings = new Settings();
    private int mStaleLocation = 0;
    /**
     * Starts as the shared immutable empty list; setPendingInvites replaces it with a private
     * copy.
     */
    private List<PendingInvite> mPendingInvites = Collections.emptyList();

    /**
     * When updateCobranding is true, CobrandingManager.update sees the raw JSON before the User is
     * built from json.toString(), so that update has already happened even if a later step throws.
     */
    public static User fromJson(Context context, JSONObject json, boolean updateCobranding) throws JSONException {

        q builder = new q();
        builder.a(boolean.class, new TypeAdapters.BooleanAdapter());
        k gson = builder.a();

        if (updateCobranding) CobrandingManager.getInstance(context).update(json);

        return gson.a(json.toString(), User.class);

    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setPendingInvites(final List<PendingInvite> invites) {
        // Copies the list so later changes to the caller's list don't reach this User; a null
        // argument throws NullPointerException from the ArrayList constructor.
        mPendingInvites = new ArrayList<PendingInvite>(invites);
    }

    public ArrayList<PendingInvite> getPendingInvites() {
        // Returns a fresh copy on each call, so callers can change it without touching the stored
        // invites.
        return new ArrayList<PendingInvite>(mPendingInvites);
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setEmail(final String email) {
        this.loginEmail = email;
    }

    public String getEmail() {
        return loginEmail;
    }

    public void setPhone(final String phone) {
        this.loginPhone = phone;
    }

    public String getPhone() {
        return loginPhone;
    }

    public String getLocaleSettings() {
        return settings.locale;
    }

    public String getDateFormat() {
        return settings.dateFormat;
    }

    public String getTimeZone() {
        return settings.timeZone;
    }

    public void setUnitOfMeasure(final UnitOfMeasure units) {
        // Null falls back to IMPERIAL, the same default Settings starts with, so this setter never
        // leaves the unit null.
        if (units == null) {
            settings.unitOfMeasure = UnitOfMeasure.IMPERIAL;
        }
        else {
            settings.unitOfMeasure = units;
        }
    }

    public UnitOfMeasure getUnitOfMeasure() {
        return settings.unitOfMeasure;
    }

    public void setMapFamily(final boolean family) {
        settings.map.family = family;
    }

    public boolean getMapFamily() {
        return settings.map.family;
    }

    public void setMapPolice(final boolean police) {
        settings.map.police = police;
    }

    public boolean getMapPolice() {
        return settings.map.police;
    }

    public void setMapFire(final boolean fire) {
        settings.map.fire = fire;
    }

    public boolean getMapFire() {
        return settings.map.fire;
    }

    public void setMapHospital(final boolean hospital) {
        settings.map.hospital = hospital;
    }

    public boolean getMapHospital() {
        return settings.map.hospital;
    }

    public void setMapSexOffenders(final boolean sexOffenders) {
        // In a restricted region the flag is stored as false whatever is passed; the Parcel
        // constructor also goes through this setter, so a restored User is clamped the same way.
        settings.map.sexOffenders = AddressFormatter.isRestrictedRegion() ? false : sexOffenders;
    }

    public boolean getMapSexOffenders() {
        return settings.map.sexOffenders;
    }

    public boolean areCrimeAlertsEnabled() {
        return settings.alerts.crime;
    }

    public void setMapCrime(final boolean crime) {
        settings.map.crime = crime;
    }

    public boolean getMapCrime() {
        return settings.map.crime;
    }

    public void setMapCrimeDuration(final String duration) {
        settings.map.crimeDuration = duration;
    }

    public String getMapCrimeDuration() {
        return settings.map.crimeDuration;
    }

    public void setMapAdvisor(final boolean advisor) {
        settings.map.advisor = advisor;
    }

    public boolean getMapAdvisor() {
        return settings.map.advisor;
    }

    public void setMapPlaceRadius(final boolean placeRadius) {
        settings.map.placeRadius = placeRadius;
    }

    public boolean getMapPlaceRadius() {
        return settings.map.placeRadius;
    }

    public void setMapMemberRadius(final boolean memberRadius) {
        settings.map.memberRadius = memberRadius;
    }

    public boolean getMapMemberRadius() {
        return settings.map.memberRadius;
    }

    public void setStaleLocation(final int isStale) {
        mStaleLocation = isStale;
    }

    public int getStaleLocation() {
        return mStaleLocation;
    }

    /**
     * Created eagerly with its Map and Alerts children, so getters such as getMapPolice don't hit
     * null on a User made by the no-arg constructor.
     */
    private static class Settings {
        public Map map = new Map();
        public Alerts alerts = new Alerts();
        public UnitOfMeasure unitOfMeasure = UnitOfMeasure.IMPERIAL;
        public String locale;
        public String dateFormat;
        public String timeZone;
    }

    /**
     * A class named Map here hides java.util.Map inside User, which is why the preference helpers
     * spell out java.util.Map. Family, advisor and both radius layers default to on; police, fire,
     * hospital, sex-offender and crime layers default to off.
     */
    private static class Map {
        public boolean police = false;
        public boolean fire = false;
        public boolean hospital = false;
        public boolean sexOffenders = false;
        public boolean crime = false;
        public boolean family = true;
        public boolean advisor = true;
        public boolean placeRadius = true;
        public boolean memberRadius = true;
        public String crimeDuration;
    }

    private static class Alerts {
        public boolean crime = false;
    }

    public enum UnitOfMeasure {
        @b_2(a = "m") METRIC, @b_2(a = "i") IMPERIAL;

        /**
         * Null, empty or exactly "IMPERIAL" give IMPERIAL; any other text gives METRIC. Example:
         * "METRIC" from writeToParcel's name() round-trips to METRIC, while a lower-case
         * "imperial" would also give METRIC.
         */
        public static UnitOfMeasure getFromName(final String val) {
            return !TextUtils.isEmpty(val) && !IMPERIAL.name().equals(val) ? METRIC : IMPERIAL;
        }
    }

    public enum ReferredResult {
        INSTALL, OPEN, NEW_ACCOUNT, LOGGED_IN
    }

    public enum SignupAbResult {
        ERROR, SHOW_NORMAL, SHOW_EMAIL, SHOW_PLACE, SHOW_BOTH
    }

    private static final class UserCreator implements Creator<User> {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    }

    /**
     * Android looks up this exact public static field to rebuild a User from a Parcel through the
     * Parcel constructor.
     */
    public static final Creator<User> CREATOR = new UserCreator();

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Values go out in a fixed order that the Parcel constructor reads back one for one, so
        // adding, removing or reordering a value here needs the same change there. Booleans are
        // written as 1 or 0. Pending invites, the stale-location value and the crime alert flag
        // are not written.
        out.writeString(getId());
        out.writeString(getFirstName());
        out.writeString(getLastName());
        out.writeString(getEmail());
        out.writeString(getPhone());
        out.writeInt(getMapPolice() ? 1 : 0);
        out.writeInt(getMapFire() ? 1 : 0);
        out.writeInt(getMapHospital() ? 1 : 0);
        out.writeInt(getMapSexOffenders() ? 1 : 0);
        out.writeInt(getMapCrime() ? 1 : 0);
        out.writeString(getMapCrimeDuration());
        out.writeInt(getMapFamily() ? 1 : 0);
        out.writeInt(getMapAdvisor() ? 1 : 0);
        out.writeInt(getMapPlaceRadius() ? 1 : 0);
        out.writeInt(getMapMemberRadius() ? 1 : 0);
        // A null left by Gson is written as IMPERIAL, matching setUnitOfMeasure.
        out.writeString(getUnitOfMeasure() != null ? getUnitOfMeasure().name() : UnitOfMeasure.IMPERIAL.name());
        out.writeString(getLocaleSettings());
        out.writeString(getDateFormat());
        out.writeString(getTimeZone());
    }

    public User(Parcel in) {
        // Fields not read here keep their initializer defaults: an empty invite list, stale
        // location 0 and crime alerts false.
        this();
        setId(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setEmail(in.readString());
        setPhone(in.readString());
        // Any positive int reads as true; writeToParcel only writes 1 or 0.
        setMapPolice(in.readInt() > 0 ? true : false);
        setMapFire(in.readInt() > 0 ? true : false);
        setMapHospital(in.readInt() > 0 ? true : false);
        setMapSexOffenders(in.readInt() > 0 ? true : false);
        setMapCrime(in.readInt() > 0 ? true : false);
        setMapCrimeDuration(in.readString());
        setMapFamily(in.readInt() > 0 ? true : false);
        setMapAdvisor(in.readInt() > 0 ? true : false);
        setMapPlaceRadius(in.readInt() > 0 ? true : false);
        setMapMemberRadius(in.readInt() > 0 ? true : false);
        // The name() string from writeToParcel goes back through getFromName and then through
        // setUnitOfMeasure's null fallback.
        setUnitOfMeasure(UnitOfMeasure.getFromName(in.readString()));
        // Locale, date format and time zone have no setters, so they are assigned on settings
        // directly, in the order they were written.
        settings.locale = in.readString();
        settings.dateFormat = in.readString();
        settings.timeZone = in.readString();
    }

    public User() {
    }

    public static boolean isAuthenticated(Context context) {
        return SessionManager.getInstance(context).isLoggedIn();
    }

    /**
     * Both flags are read with optString, which gives an empty string for a missing key, so only a
     * literal "1" turns a flag on. Example: email "1" and places "0" give SHOW_EMAIL, both "1"
     * give SHOW_BOTH, and neither gives ERROR. An IOException becomes RequestException carrying
     * the server_fail string.
     */
    public static SignupAbResult getABRegistration(Context context) throws RequestException {

        try {

            HttpClient.ApiResponse response = ApiClient.get(context, AB_REGISTRATION_URL);
            if (!HttpStatus.isOk(response.status))
                throw new RequestException(response.message);

            boolean showEmail = response.json.optString("email").equals("1");
            boolean showPlaces = response.json.optString("places").equals("1");

            if (showEmail && showPlaces) return SignupAbResult.SHOW_BOTH;
            else if (showEmail) return SignupAbResult.SHOW_EMAIL;
            else if (showPlaces) return SignupAbResult.SHOW_PLACE;

            return SignupAbResult.ERROR;

        } catch (IOException e) {
            throw new RequestException(context.getString(R.string.server_fail));
        } catch (JSONException e) {
            throw new RequestException(context, e);
        }

    }

    public static void savePreferenceForUser(Context context, String key, String value) throws RequestException {

        try {

            // Sends a single key/value pair as the POST body to the users base URL; nothing from
            // the response is read beyond its status.
            java.util.Map<String, String> payload = new HashMap<String, String>();
            payload.put(key, value);

            HttpClient.ApiResponse response = ApiClient.post(context, BASE_URL, payload);
            if (!HttpStatus.isOk(response.status)) throw new RequestException(response.message);

        } catch (IOException e) {
            throw new RequestException(context, e);
        } catch (JSONException e) {
            throw new RequestException(context, e);
        }

    }

    public static void savePreferenceForCircle(Context context, String circleId, String key, String value) throws RequestException {

        // circleId is inserted as is by String.format, so a null circleId becomes the text null in
        // the path. An IOException here becomes the server_fail message rather than wrapping the
        // exception as savePreferenceForUser does.
        String url = String.format("https://api.service.example/v3/circles/%s/member/preferences", circleId);

        java.util.Map<String, String> payload = new HashMap<String, String>();
        payload.put(key, value);

        try {

            HttpClient.ApiResponse response = ApiClient.post(context, url, payload);
            if (!HttpStatus.isOk(response.status)) throw new RequestException(response.message);

        } catch (IOException e) {
            throw new RequestException(context.getString(R.string.server_fail));
        } catch (JSONException e) {
            throw new RequestException(context, e);
        }

    }

    public static void deleteAuthToken(Context context) throws RequestException {

        // The local token is cleared before the DELETE request, so it stays cleared even if the
        // request throws or returns a non-OK status.
        SessionManager.getInstance(context).clearAuthToken();

        HttpClient.ApiResponse response;
        try {
            response = ApiClient.delete(context, AUTH_URL);
        } catch (IOException e) {
            throw new RequestException(context.getString(R.string.server_fail));
        } catch (JSONException e) {
            throw new RequestException(context.getString(R.string.server_fail));
        }
        // Both I/O and JSON failures above map to the server_fail message, while a non-OK status
        // gives a RequestException that carries the HTTP status as well as the server message.
        if (!HttpStatus.isOk(response.status)) throw new RequestException(response.status, response.message);

    }

}
