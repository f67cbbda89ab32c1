/*
 * Runs account tasks one at a time on this IntentService's worker thread, in the order they were
 * started. Static helpers build an intent whose action is the package name plus a fixed suffix,
 * with extras. onHandleIntent matches that suffix to dispatch to logout, device registration, the
 * analytics user id, profile update, superlink login, feature-flag refresh or settings update.
 * Profile errors reach a main-looper handler that shows a toast. Logout clears many local stores
 * and then signals a result receiver, so a caller of logout off the main thread can block until
 * logout ends.
 */
package com.miritec.android.core.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import okhttp3.MultipartBody;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.data.UserSettingsUpdater;
import com.miritec.android.auth.AuthStateManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.DeviceRegistrar;
import com.miritec.android.core.models.gson.AvatarUploadResponse;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.first_user_experience.fue_2_0.FirstUserExperience;
import com.miritec.android.invite.circle_codes.CircleCodeManager;
import com.miritec.android.location.UpdateDispatch;
import com.miritec.android.messaging.MessagingService;
import com.miritec.android.messaging.MessagingCleaner;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.NotificationCanceller;
import com.miritec.android.shared.SharedDataCleaner;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.AvatarStore;
import com.miritec.android.shared.utils.BitmapDecoder;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.DateFormatUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.ComponentReset;
import com.miritec.utils360.error.ErrorReporter;
import com.miritec.utils360.units.SpeedFormatter;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserService extends IntentService
{
	/**
	 * Created in onCreate, which runs before any onHandleIntent call, so showErrorToast can always
	 * use it.
	 */
	private Handler handler;

	/**
	 * SettingsPrefs key under which updateGcmId writes the push id and getGcmId reads it back.
	 */
	private static final String KEY_GCM_ID = "gcm_registration_id";

	public UserService()
	{
		// The string names the worker thread that runs onHandleIntent.
		super("UserService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Handler on the main looper so that error toasts are shown from the UI thread.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message msg)
			{
				// msg.obj holds the exception's localized message set by showErrorToast, shown
				// after the fixed error text, a colon and a newline.
				final Toast toast = Toast.makeText(UserService.this, getString(R.string.edit_profile_error_toast) + ":\n" + msg.obj, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};
	}

	public static void logout(Context context){
		// Built with a null handler, so onReceiveResult runs on the thread that calls send, here
		// the worker thread at the end of performLogout.
		final LogoutResultReceiver resultReceiver = new LogoutResultReceiver();

		Intent intent = new Intent(context, UserService.class);
		// Only the suffix after the package name is checked in onHandleIntent, so the prefix just
		// has to be present.
		intent.setAction(context.getPackageName() + ".SharedIntents.ACTION_LOGOUT");
		intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);

		context.startService(intent);

		// Blocks a calling thread other than the main thread until performLogout sends its
		// result; the main thread is not blocked because the service needs it to start. The flag
		// is checked under the lock, so a result that arrives before the wait starts is not
		// missed. An interrupt ends the wait early without a result.
		if (Looper.myLooper() != Looper.getMainLooper())
			resultReceiver.awaitResult();
	}

	/**
	 * handleSuperlinks acts only if this bundle holds both utm_content and utm_campaign and no
	 * user is logged in.
	 */
	public static void sendSuperlinksInfo(Context context, Bundle extras)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_SUPERLINKS_INFO_DETECTED");
		intent.putExtra("EXTRA_LOGIN_INFO", extras);

		context.startService(intent);
	}

	public static void registerDevice(Context context, String source)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_REGISTER_DEVICE");
		intent.putExtra("EXTRA_REGISTER_SOURCE", source);
		context.startService(intent);
	}

	/**
	 * Carries no EXTRA_REGISTER_SOURCE, so when this intent is handled the registrar receives a
	 * null source.
	 */
	public static Intent registerDeviceIntent(Context context)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_REGISTER_DEVICE");
		return intent;
	}

	/**
	 * Keeps this device's push registration id (null forgets it); a new id is sent to the server
	 * with the device's registration.
	 */
	public static void updateGcmId(Context context, String gcmId)
	{
		// The old id is read before it is overwritten so a change can be detected: storing "abc"
		// over "abc" skips registration, and storing null or "" stores it but never registers.
		String old = getGcmId(context);
		SettingsPrefs.putStrings(context, KEY_GCM_ID, gcmId);
		if (!TextUtils.isEmpty(gcmId) && !gcmId.equals(old) && SettingsPrefs.isLoggedIn(context))
		{
			registerDevice(context, "gcm");
		}
	}

	public static String getGcmId(Context context)
	{
		return SettingsPrefs.getString(context, KEY_GCM_ID, null);
	}

	/** Fetches the signed-in user again, off the calling thread. */
	public static void refreshUser(Context context)
	{
		SessionManager.getInstance(context).refresh();
	}

	public static void reportMetricsUser(Context context, String userId)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_METRICS_USER");
		intent.putExtra("EXTRA_METRICS_UID", userId);
		context.startService(intent);
	}

	public static void updateLocale(Context context)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_UPDATE_LOCALE");
		context.startService(intent);
	}

	/**
	 * Only non-null strings and a positive country code become extras; on the worker side a
	 * missing string reads as null and a missing code as -1, both meaning "leave unchanged". A
	 * countryCode of 0 is therefore never sent.
	 */
	public static void updateProfile(Context context, String firstName, String lastName, String loginEmail, int countryCode, String phoneNumber, Uri croppedAvatarUri)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".UserService.ACTION_UPDATE_PROFILE");
		if (firstName != null)
		{
			intent.putExtra("EXTRA_FIRSTNAME", firstName);
		}
		if (lastName != null)
		{
			intent.putExtra("EXTRA_LASTNAME", lastName);
		}
		if (loginEmail != null)
		{
			intent.putExtra("EXTRA_EMAIL", loginEmail);
		}
		if (countryCode > 0)
		{
			intent.putExtra("EXTRA_COUNTRY_CODE", countryCode);
		}
		if (phoneNumber != null)
		{
			intent.putExtra("EXTRA_PHONE", phoneNumber);
		}
		if (croppedAvatarUri != null)
		{
			intent.putExtra("EXTRA_AVATAR_URI", croppedAvatarUri);
		}
		context.startService(intent);
	}

	public static void requestFeatureFlags(Context context)
	{
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_REQUEST_FEATURE_FLAGS");

		context.startService(intent);
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			ResultReceiver resultReceiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");

			// Each action is matched by suffix; an intent whose action matches none of these
			// branches is ignored.
			if (action.endsWith(".SharedIntents.ACTION_LOGOUT"))
			{
				performLogout(resultReceiver);
			}
			else if (action.endsWith(".CustomIntent.ACTION_REGISTER_DEVICE"))
			{
				registerDeviceWithSource(intent.getStringExtra("EXTRA_REGISTER_SOURCE"));
			}
			else if (action.endsWith(".CustomIntent.ACTION_METRICS_USER"))
			{
				setMetricsUid(intent.getStringExtra("EXTRA_METRICS_UID"));
			}
			else if (action.endsWith(".UserService.ACTION_UPDATE_PROFILE"))
			{
				// -1 is the default when no country code extra was put, which updateProfileRemote
				// skips because it is not positive.
				updateProfileRemote(intent.getStringExtra("EXTRA_FIRSTNAME"),
						intent.getStringExtra("EXTRA_LASTNAME"),
						intent.getStringExtra("EXTRA_EMAIL"),
						intent.getIntExtra("EXTRA_COUNTRY_CODE", -1),
						intent.getStringExtra("EXTRA_PHONE"),
						(Uri) intent.getParcelableExtra("EXTRA_AVATAR_URI"));
			}
			else if (action.endsWith(".CustomIntent.ACTION_SUPERLINKS_INFO_DETECTED"))
			{
				handleSuperlinks(intent.getBundleExtra("EXTRA_LOGIN_INFO"));
			}
			else if (action.endsWith(".CustomIntent.ACTION_REQUEST_FEATURE_FLAGS"))
			{
				fetchFeatureFlags();
			}
			else if (action.endsWith(".CustomIntent.ACTION_UPDATE_LOCALE"))
			{
				updateUserSettings();
			}
		}
	}

	private void showErrorToast(ApiException e)
	{
		// The message goes to the main looper, so the toast is shown there rather than on the
		// worker thread.
		final Message msg = handler.obtainMessage();
		msg.obj = e.getLocalizedMessage();
		handler.sendMessage(msg);
	}

	private void setMetricsUid(String userId)
	{
		Analytics.setUserId(userId);
	}

    /**
     * Sends the device's time zone id, date format pattern and default locale string, for example
     * "en_US", as settings fields. The call is queued asynchronously; any HTTP response, even an
     * error status, triggers a feature refresh, while a network failure is dropped silently.
     */
    public void updateUserSettings() {

        Map <String, String> settingsParams = new HashMap<String, String>();

        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        settingsParams.put("settings[timeZone]", timeZone.getID());

        String format = DateFormatUtils.getDateFormatPattern(this);
        settingsParams.put("settings[dateFormat]", format);

        String locale = Locale.getDefault().toString();
        settingsParams.put("settings[locale]", locale);

        // Captured because inside the anonymous callback "this" refers to the callback, not the
        // service.
        final UserService self = this;

        Call<Void> call = Life360Platform.getInterface(this).updateUser(settingsParams);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Features.update(self, true);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {}
        });
    }

	/**
	 * Sends only the fields that differ from the current member, updates the local member copy on
	 * success and publishes it, then uploads the avatar separately if one was given. A failed
	 * settings update does not stop the avatar upload.
	 */
	private void updateProfileRemote(final String firstName, final String lastName, final String loginEmail, final int countryCode, final String phoneNumber, Uri croppedAvatarUri)
	{
		CircleManager cman = CircleManager.getInstance(this);
		FamilyMember self = cman.getCurrentMember();

		Map <String, String> requestParams = new HashMap<String, String>();
		// && binds tighter than ||, so the name is sent when either a non-empty first name or a
		// non-empty last name differs. The missing half comes from the member: first "Ann", last
		// null and current last "Lee" give "Ann Lee".
		if (!TextUtils.isEmpty(firstName) && !self.getFirstName().equals(firstName) ||
			(!TextUtils.isEmpty(lastName) && !self.getLastName().equals(lastName)))
		{
			requestParams.put("name", (firstName != null ? firstName : self.getFirstName()) + " " + (lastName != null ? lastName : self.getLastName()));
		}
		if (loginEmail != null && !loginEmail.equals(self.getEmail()))
		{
			requestParams.put("email", loginEmail);
		}
		// The new number is compared with the member's E.164 string, so the same number written in
		// another format still counts as a change.
		if (phoneNumber != null && !phoneNumber.equals(self.getE164PhoneNumberString()))
		{
			requestParams.put("phone", phoneNumber);

			// When the phone number is deleted, the current email is sent along with it
			if (phoneNumber.equals("delete") && !TextUtils.isEmpty(self.getEmail()))
			{
				requestParams.put("email", self.getEmail());
			}
		}
		// The country code is sent whenever it is positive, even if it matches the current one.
		if (countryCode > 0)
		{
			requestParams.put("countryCode", countryCode + "");
		}
		// The locale is always put, so requestParams is never empty and the settings request is
		// always made.
		String locale = Locale.getDefault().toString();
		requestParams.put("settings[locale]", locale);
		if (requestParams.size() > 0)
		{
			UserSettingsUpdater usu = new UserSettingsUpdater(this);
			try
			{
				// Throws ApiException on failure, which skips the local member changes below and
				// shows the toast instead.
				usu.update(requestParams);

				self.firstName = firstName != null ? firstName : self.firstName;
				self.lastName = lastName != null ? lastName : self.lastName;
				self.loginEmail = loginEmail != null ? loginEmail : self.loginEmail;
				if (!TextUtils.isEmpty(phoneNumber))
				{
					// The code and number are joined as text before parsing: 44 and "2071234567"
					// give "442071234567".
					Phonenumber.PhoneNumber phoneNumberObj = CountryCodeUtils.parsePhoneNumber(getApplicationContext(), countryCode+phoneNumber);
					if (phoneNumberObj != null && PhoneNumberUtil.getInstance().isValidNumber(phoneNumberObj))
					{
						final String updatedNicePhoneNumber = CountryCodeUtils.formatPhoneNumber(phoneNumberObj);
						self.phoneNumber = updatedNicePhoneNumber;
					}
					else if (phoneNumber.equals("delete"))
					{
						self.phoneNumber = "";
					}
				}
				// Publishes the changed member so other parts of the app see the new profile.
				UpdateService.sendMemberUpdate(this, self);
			}
			catch (ApiException e)
			{
				showErrorToast(e);
			}
		}

		if (croppedAvatarUri != null)
		{
			final String path = croppedAvatarUri.getPath();
			// A null part means the file at the uri's path could not be turned into an upload
			// body; that is logged and the upload skipped.
			final MultipartBody.Part filePart = Life360Platform.getMultiPartFromFile(path);

			if (filePart == null)
            {
				Logger.error("UserService", "Unable to create MultipartBody from uri: " + croppedAvatarUri.getPath());
            }
            else
            {
				final Call<AvatarUploadResponse> call = Life360Platform.getInterface(this).uploadUserAvatar(filePart, null);
				AvatarUploadResponse res = null;
				Response<AvatarUploadResponse> response;
				try
 				{
					// Run synchronously, since this already runs on the service's worker thread.
					response = call.execute();
				}
				catch (IOException e)
				{
					Logger.error("UserService", "Failed to upload avatar file: " + e.getMessage());
					// Nothing follows the upload, so returning only ends this call early; the
					// settings update above has already finished.
					return;
				}

				if (response.isSuccessful())
				{
					res = response.body();
					String newAvatarUrl = res.avatar;
					// The uploaded local image is cached under the server's new avatar URL before
					// the member is published with that URL.
					AvatarStore.cacheAvatar(this, croppedAvatarUri, newAvatarUrl);
					self.avatar = newAvatarUrl;

					Logger.info("UserService", "Updating member with avatar URL");
					UpdateService.sendMemberUpdate(this, self);
				}
				else
				{
					try
					{
						// The error body is read only for the log; an IOException while reading it
						// is ignored.
						Logger.error("UserService", "Failed to upload avatar file. Error: " + response.errorBody().string());
					}
					catch (IOException e) { /* empty */ }
				}
			}
		}
	}

	private void registerDeviceWithSource(final String source)
	{
		DeviceRegistrar.register(this, source);
	}

	/**
	 * Deletes the server auth token first, only logging a failure, then marks the app
	 * unauthenticated and clears each local store. The result is sent last, so a caller blocked in
	 * logout resumes only after every step below has run.
	 */
	private void performLogout(final ResultReceiver resultReceiver)
	{
		Logger.infoWithStackTrace("UserService", "logout", new Throwable());

		try
		{
			User.deleteAuthToken(this);
		}
		catch (ApiException e)
		{
			Logger.error("UserService", "Could not delete auth token on logout");
		}
		AuthStateManager.setState(this, AuthStateManager.UNAUTHENTICATED);

		UpdateService.logout(this);
		CircleManager.getInstance(this).clear();
		SessionManager.getInstance(this).clear();
		SmsRetryService.userLoggedOut(this);
		SharedDataCleaner.getInstance(this).clear();

		MessagingService.logout(this);
		Features.clear(this);

		CircleCodeManager.getInstance(this).clear();
		FirstUserExperience.clear(this);
		PlacesProvider.clearAll(getContentResolver());

		// keep the debug API url across the settings reset
		final String urlString = SettingsPrefs.getString(this, "pref_key_debug_api_url", null);
		SettingsPrefs.clear(this);
		if (!TextUtils.isEmpty(urlString))
		{
			SettingsPrefs.putStrings(this, new String[] { "pref_key_debug_api_url", urlString } );
		}

		// This named preferences file is separate from the SettingsPrefs and default preferences,
		// so each is cleared on its own.
		final SharedPreferences prefs = getSharedPreferences("life360Prefs", MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();

		DriverBehaviorService.sendLogout(this);

		// clean preferences
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();

		// clean messaging data
		MessagingCleaner.clear(this);

		// broadcast internal logout message
		final String packageName = getPackageName();
		Intent logoutInternalIntent = new Intent(packageName + ".location.LOGOUT");
		// setPackage keeps the broadcast within this app.
		logoutInternalIntent.setPackage(packageName);
		sendBroadcast(logoutInternalIntent);

		UpdateDispatch.stopUpdates(this);

		// clear notifications
		NotificationCanceller.cancelAll(this);
		BitmapDecoder.clearCache(getCacheDir());

		Analytics.setUserId(null);
		SpeedFormatter.reset();

		ComponentReset.getInstance(this).reset();

		// Written after SettingsPrefs.clear, so this value is kept once logout ends.
		SettingsPrefs.putStrings(this, new String[] { "reset_koko", "1" });

		// Broadcast logout succeeded message
		Intent vshLogoutIntent = new Intent(packageName + ".sap.LOGOUT_SUCCEEDED");
		vshLogoutIntent.setPackage(packageName);
		sendBroadcast(vshLogoutIntent);

		if (resultReceiver!=null)
			resultReceiver.send(0, new Bundle());
	}

	/**
	 * Attempts a login from superlink campaign data when no user is logged in, then broadcasts
	 * success or failure within the app.
	 */
	private void handleSuperlinks(Bundle extras)
	{
		if (extras.containsKey("utm_content") && extras.containsKey("utm_campaign"))
		{
			if (!SettingsPrefs.isLoggedIn(getApplicationContext()))
			{
				final String campaignId = extras.getString("utm_content");
				final String source = extras.getString("utm_campaign");
				final Intent responseIntent = new Intent();
				final Context context = getApplicationContext();
				try
				{
					// Success is judged by the logged-in state afterwards, not by a return value;
					// an ApiException is reported and treated as failure.
					SessionManager.getInstance(context).loginWithSuperlink(source, campaignId);

					if (SettingsPrefs.isLoggedIn(context))
					{
						Analytics.logEvent("superlink-login-successful");
						// These reply actions carry no package prefix, unlike the actions this
						// service receives; setPackage below still limits delivery to this app.
						responseIntent.setAction(".UserService.ACTION_SUPERLINKS_LOGIN_SUCCESSFUL");
					}
					else
					{
						responseIntent.setAction(".UserService.ACTION_SUPERLINKS_LOGIN_FAILED");
					}
				}
				catch (ApiException e)
				{
					ErrorReporter.report(e);

					responseIntent.setAction(".UserService.ACTION_SUPERLINKS_LOGIN_FAILED");
				}

				responseIntent.setPackage(getPackageName());
                context.sendBroadcast(responseIntent);
			}
		}
	}

	/**
	 * Refreshes features only for an authenticated user; otherwise the request is dropped.
	 */
	private void fetchFeatureFlags(){
        if (User.isAuthenticated(this)) {
            Features.update(this, true);
        }
	}

	/**
	 * Lets logout block its caller until performLogout has sent its result.
	 */
	static class LogoutResultReceiver extends ResultReceiver {

		/**
		 * Serves both as the arrival flag and as the monitor for wait and notifyAll.
		 */
		final AtomicBoolean resultReceived = new AtomicBoolean(false);

		public LogoutResultReceiver() {
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			synchronized (resultReceived) {
				// The flag is set under the same lock awaitResult holds, so a waiter either sees
				// it already true or is woken by notifyAll.
				resultReceived.set(true);
				resultReceived.notifyAll();
			}

		}

		public void awaitResult() {
			synchronized (resultReceived) {
				// If the result already arrived no wait happens; an interrupt ends the wait
				// silently and awaitResult returns as if done.
				if (!resultReceived.get())
					try {
						resultReceived.wait();
					} catch (InterruptedException e) {
					}
			}
		}
	}
}
