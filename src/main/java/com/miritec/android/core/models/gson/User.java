/*
 * Models a user profile that Gson builds from JSON, with a nested Settings object whose shape
 * follows the JSON so that map, alert, unit, locale and Gallevo values load without custom code.
 * The same state moves between Android components through Parcelable, where the constructor and
 * writeToParcel must read and write fields in the same order. Flat getters and setters hide the
 * nesting. Static helpers make blocking Retrofit calls to delete the auth token or update
 * settings, and turn failures into ApiException.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.miritec.android.core.adapters.BooleanTypeAdapter;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.utils360.models.UnitOfMeasure;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class User
implements Parcelable
{

	//************************************************************************************************
	/// STATIC

	private static final String LOG_TAG = "User";

	public static final String AUTH_URL = "https://api.service.example/v3/oauth2/token";
	
	public static final String BASE_URL = "https://api.service.example/v3/users";

	public static final String AVATAR_URL = "https://api.service.example/v3/users/avatar";

	public static final String LOOKUP_URL = "https://api.service.example/v3/users/lookup";

	public static final String CRIME_PARAM = "settings[crimeAlerts]";

	/**
	 * Parcelable
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
	{
		public User createFromParcel(Parcel in)
		{
			return new User(in);
		}

		public User[] newArray(int size)
		{
			return new User[size];
		}
	};

	//************************************************************************************************
	/// FIELDS

	public enum GallevoStatus {
		/**
		 * Gson maps an empty JSON string to UNSET through this annotation. The other constants
		 * match their own names.
		 */
		@SerializedName("") UNSET,
		UNSUPPORTED,
		OFF,
		ON;

		/**
		 * Matching is exact and case-sensitive. Null, "" or "UNSET" gives UNSET. Any name other
		 * than UNSUPPORTED or ON falls through to OFF, so "on" in lower case also yields OFF.
		 */
		public static GallevoStatus getFromName(String gallevoStatusName) {
			if (TextUtils.isEmpty(gallevoStatusName) || UNSET.name().equals(gallevoStatusName)) {
				return UNSET;
			} else if (UNSUPPORTED.name().equals(gallevoStatusName)) {
				return UNSUPPORTED;
			} else if (ON.name().equals(gallevoStatusName)) {
				return ON;
			} else {
				return OFF;
			}
		}
	}

	private String id = null;
	private String loginEmail = null;
	private String loginPhone = null;
	private String firstName = null;
	private String lastName = null;
	/**
	 * Created up front so that getters work on a User made with the no-arg constructor, and so
	 * that keys missing from the JSON keep the defaults below.
	 */
	private Settings settings = new Settings();

	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel always reads 0 here.
	 */
	private int mStaleLocation = 0;

	/**
	 * Keep the settings signature the same as the gson results have it.
	 * This allows for automatic loading while still giving access to the data.
	 */
	private static class Settings {
		public static class Map {
			public boolean police = false;
			public boolean fire = false;
			public boolean hospital = false;
			public boolean sexOffenders = false;
			public boolean crime = false;
			public String crimeDuration;
			/**
			 * These four flags default to true, unlike the flags above, so a JSON without them
			 * leaves them on.
			 */
			public boolean family = true;
			public boolean advisor = true;
			public boolean placeRadius = true;
			public boolean memberRadius = true;
		}

		public static class Alerts {
			public boolean crime = false;
		}

		public static class Gallevo {
			@SerializedName("sdk_enabled")
			public GallevoStatus sdkEnabled = GallevoStatus.UNSET;
		}

		public Map map = new Map();
		public Alerts alerts = new Alerts();
		public Gallevo gallevo = new Gallevo();
		/** Default to imperial. */
		public UnitOfMeasure unitOfMeasure = UnitOfMeasure.IMPERIAL;
		public String locale;

		public String dateFormat;

		public String timeZone;
	}

	//************************************************************************************************
	/// CONSTRUCTOR

	public User()
	{
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them. A reordering or a field added
	 * on only one side shifts every later value. Booleans travel as ints, and any positive int
	 * means true.
	 */
	public User(Parcel in)
	{
		setId(in.readString());
		setFirstName(in.readString());
		setLastName(in.readString());
		setEmail(in.readString());
		setPhone(in.readString());
		setMapPolice(in.readInt() > 0);
		setMapFire(in.readInt() > 0);
		setMapHospital(in.readInt() > 0);
		setMapSexOffenders(in.readInt() > 0);
		setMapCrime(in.readInt() > 0);
		setMapCrimeDuration(in.readString());
		setMapFamily(in.readInt() > 0);
		setMapAdvisor(in.readInt() > 0);
		setMapPlaceRadius(in.readInt() > 0);
		setMapMemberRadius(in.readInt() > 0);
		// setUnitOfMeasure turns a null lookup result into IMPERIAL.
		setUnitOfMeasure(UnitOfMeasure.getFromName(in.readString()));
		settings.locale = in.readString();
		settings.dateFormat = in.readString();
		settings.timeZone = in.readString();
		settings.alerts.crime = in.readInt() > 0;
		// The null that writeToParcel writes for a null status comes back as UNSET here.
		settings.gallevo.sdkEnabled = GallevoStatus.getFromName(in.readString());
	}

	/**
	 * Creates a User with a gson deserializer that uses the boolean type adapter for primitive booleans.
	 * @param jobj the json object to turn into a User.
	 * @return a deserialized user, may be null
	 * @throws JSONException if the jobj is corrupt
	 */
	public static User fromJson(JSONObject jobj) throws JSONException {
		GsonBuilder gson = new GsonBuilder();
		// The adapter is registered for Boolean.TYPE, so it covers only primitive boolean fields
		// such as the Settings flags, not boxed Boolean.
		gson.registerTypeAdapter(Boolean.TYPE, new BooleanTypeAdapter());
		return gson.create().fromJson(jobj.toString(), User.class);
	}

	//************************************************************************************************
	/// PARCELABLE

	public int describeContents()
	{
		return 0;
	}

	/**
	 * The order here is the contract read by User(Parcel). Fields must be appended on both sides
	 * together. mStaleLocation is not written.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getId());
		dest.writeString(getFirstName());
		dest.writeString(getLastName());
		dest.writeString(getEmail());
		dest.writeString(getPhone());
		dest.writeInt(getMapPolice() ? 1 : 0);
		dest.writeInt(getMapFire() ? 1 : 0);
		dest.writeInt(getMapHospital() ? 1 : 0);
		dest.writeInt(getMapSexOffenders() ? 1 : 0);
		dest.writeInt(getMapCrime() ? 1 : 0);
		dest.writeString(getMapCrimeDuration());
		dest.writeInt(getMapFamily() ? 1 : 0);
		dest.writeInt(getMapAdvisor() ? 1 : 0);
		dest.writeInt(getMapPlaceRadius() ? 1 : 0);
		dest.writeInt(getMapMemberRadius() ? 1 : 0);
		// A null left by Gson is written as IMPERIAL, matching setUnitOfMeasure.
		dest.writeString(getUnitOfMeasure() != null ? getUnitOfMeasure().name() : UnitOfMeasure.IMPERIAL.name());
		dest.writeString(getLocaleSettings());
		dest.writeString(getDateFormat());
		dest.writeString(getTimeZone());
		dest.writeInt(settings.alerts.crime ? 1 : 0);
		// The Gallevo holder is never null through the getter, but sdkEnabled can be null after
		// setGallevoSdkStatus(null).
		dest.writeString(getGallevoSdkStatus() != null ? getGallevoSdkStatus().name() : null);
	}

	//************************************************************************************************
	/// GETTER/SETTER

	public String getEmail() { return loginEmail; }
	public String getPhone() { return loginPhone; }
	public String getId() { return id; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }

	public boolean getMapPolice() { return settings.map.police; }
	public boolean getMapFire() { return settings.map.fire; }
	public boolean getMapHospital() { return settings.map.hospital; }
	public boolean getMapSexOffenders() { return settings.map.sexOffenders; }
	public boolean getMapCrime() { return settings.map.crime; }
	public String getMapCrimeDuration() { return settings.map.crimeDuration; }

	public boolean getMapFamily() { return settings.map.family; }
	public boolean getMapAdvisor() { return settings.map.advisor; }
	public boolean getMapPlaceRadius() { return settings.map.placeRadius; }
	public boolean getMapMemberRadius() { return settings.map.memberRadius; }
	public int getStaleLocation() { return mStaleLocation; }
	public UnitOfMeasure getUnitOfMeasure() { return settings.unitOfMeasure; }
	public String getTimeZone() { return settings.timeZone; }
	public String getDateFormat() { return settings.dateFormat; }
	public String getLocaleSettings() { return settings.locale; }
	public boolean areCrimeAlertsEnabled() {
		return settings.alerts.crime;
	}

	public void setId(String id) { this.id = id; }
	public void setEmail(String email) { this.loginEmail = email; }
	public void setPhone(String phone) { this.loginPhone = phone; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public void setMapPolice(boolean mapPolice) {  settings.map.police = mapPolice; }
	public void setMapFire(boolean mapFire) { settings.map.fire = mapFire;}
	public void setMapHospital(boolean mapHospital) { settings.map.hospital = mapHospital;}
	public void setMapSexOffenders(boolean mapSexOff) { settings.map.sexOffenders = mapSexOff;}
	public void setMapCrime(boolean mapCrime) { settings.map.crime = mapCrime;}
	public void setMapCrimeDuration(String mapCrimeDuration) { settings.map.crimeDuration = mapCrimeDuration;}
	public void setMapFamily(boolean mapFamily) { settings.map.family = mapFamily;}
	public void setMapAdvisor(boolean mapAdvisor) { settings.map.advisor = mapAdvisor;}
	public void setMapPlaceRadius(boolean mapPlaceRadius) { settings.map.placeRadius = mapPlaceRadius;}
	public void setMapMemberRadius(boolean mapMemberRadius) { settings.map.memberRadius = mapMemberRadius; }
	/**
	 * The parameter name gives minutes as the unit. The value survives only in memory, not in a
	 * parcel.
	 */
	public void setStaleLocation(int mins) { mStaleLocation = mins; }
	/**
	 * A null argument is stored as IMPERIAL, so getUnitOfMeasure returns null only when Gson
	 * itself wrote null into the field.
	 */
	public void setUnitOfMeasure(UnitOfMeasure uom) {
		if (uom == null) {
			uom = UnitOfMeasure.IMPERIAL;
		}
		settings.unitOfMeasure = uom;
	}

	/**
	 * Reads through getGallevoSetting, so even a getter call may replace a null holder with a new
	 * one holding UNSET.
	 */
	public GallevoStatus getGallevoSdkStatus() {
		return getGallevoSetting().sdkEnabled;
	}

	/**
	 * Returns false when the status is null, not only for the other constants.
	 */
	public boolean isGallevoStatusUnset() {
		return getGallevoSdkStatus() == GallevoStatus.UNSET;
	}

	public boolean isGallevoStatusOn() {
		return getGallevoSdkStatus() == GallevoStatus.ON;
	}

	/**
	 * false always becomes OFF, never UNSET or UNSUPPORTED. Use setGallevoSdkStatus for those.
	 */
	public void setGallevoSdkStatusOn(boolean sdkOn) {
		if (sdkOn) {
			getGallevoSetting().sdkEnabled = GallevoStatus.ON;
		} else {
			getGallevoSetting().sdkEnabled = GallevoStatus.OFF;
		}
	}

	/**
	 * Stores the value as given, including null. A null stored here is parceled as null and read
	 * back as UNSET.
	 */
	public void setGallevoSdkStatus(GallevoStatus sdkStatus) {
		getGallevoSetting().sdkEnabled = sdkStatus;
	}

	/**
	 * A JSON null for "gallevo" overwrites the field initializer with null. The object is
	 * recreated here so every Gallevo accessor sees a non-null holder.
	 */
	private Settings.Gallevo getGallevoSetting() {
		if (settings.gallevo == null) {
			settings.gallevo = new Settings.Gallevo();
		}
		return settings.gallevo;
	}

	//************************************************************************************************
	/// GLOBAL HELPERS

	public static void deleteAuthToken(Context context) throws ApiException {
		Response<Void> response;
		try {
			response = Life360Platform.getInterface(context).deleteUserAuthToken(context.getPackageName()).execute();
		} catch (IOException e) {
			// An IOException from execute is reported as the generic server_fail string, and the
			// cause is dropped.
			throw new ApiException(context.getString(R.string.server_fail)); //network error
		}
		if (!response.isSuccessful()) {
			// An error response is turned into an exception by the platform helper rather than by
			// reading the body here.
			throw Life360Platform.createApiException(context, response);
		}
				
		SettingsPrefs.clearAuthToken(context);
	}
	
	/**
	 * Sets any setting for an user
	 * @param context the context to use for the request
	 * @param key the setting name
	 * @param value the setting value
	 * @throws ApiException on response unsuccessful, passes through the network error
     */
	public static void savePreferenceForUser(Context context, String key, String value) throws ApiException {
		try {
			// Each call sends a map with a single entry, so changing several settings takes one
			// request per key.
			java.util.Map<String, String> preferences = new HashMap<>();
			preferences.put(key, value);

			Response<Void> response = Life360Platform.getInterface(context).updateUser(preferences).execute();

			if (!response.isSuccessful()) {
				String errorMessage;
				// The raw error body text is preferred. The HTTP status message is the fallback
				// when no body is present.
				if (response.errorBody() != null) {
					errorMessage = response.errorBody().string();
				} else {
					errorMessage = response.message();
				}
				throw new ApiException(errorMessage);
			}
		} catch (IOException e) {
			throw new ApiException(context, e);
		}
	}

	/** this is a little tricky because you are updating member, not user. */
	public static void saveShareLocationPreferenceForCircle(Context context, String circleId, String sharePref) throws ApiException {
		try {
			Response<PreferencesResponse> response = Life360Platform.getInterface(context)
					.putMemberPreferences_shareLocation(circleId, sharePref).execute();
			if (!response.isSuccessful()) {
				// The error body text becomes the exception message.
				throw new ApiException(response.errorBody().string());
			}
		} catch (IOException e) {
			// A network failure is reported as the generic server_fail string, as in
			// deleteAuthToken.
			throw new ApiException(context.getString(R.string.server_fail)); //network error
		}
	}

	/**
	 * Delegates to SettingsPrefs. No request is made, so the answer reflects only locally stored
	 * state.
	 */
	public static boolean isAuthenticated(Context context) {
		return SettingsPrefs.isAuthenticated(context);
	}
	
	/**
	 * Results of creating a user as the result of a referral.
	 */
	public static enum ReferredResult {
		/** On install. */
		INSTALL,
		/** On app open. */
		OPEN,
		/** New account was made. */
		NEW_ACCOUNT,
		/** Logged in to existing account. */
		LOGGED_IN
	}
}
