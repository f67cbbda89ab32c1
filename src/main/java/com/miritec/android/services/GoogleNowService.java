/*
 * The service asks the tracker server whether it already holds a Google Now token, and if the
 * server says no, it gets an auth code through NowAuthService and posts that code back. A token
 * already cached on the device is revoked at the OAuth revoke endpoint instead of being sent. If
 * the server check fails, or no code reaches the server, a daily inexact repeating alarm restarts
 * this same service. Once the server has a token or accepts one, that alarm is cancelled.
 */
package com.miritec.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.now.NowAuthService;
import com.miritec.android.network.http.HttpClient;
import com.miritec.android.network.http.ResponseParser;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.ResponseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GoogleNowService extends IntentService {

	private static final String LOG_TAG = "GoogleNowService";

	// Unique id for alarm
	private static final int GOOGLENOW_UPLOAD_INTENT_ID = 1160918099;

	public GoogleNowService() {
		super("GoogleNowService");
	}

	/**
	 * Gets auth token from accounts service.
	 */
	private String fetchAuthToken() throws NowAuthService.DisabledException, NowAuthService.TooManyRequestsException,
	NowAuthService.UnauthorizedException, IOException {
		String token = null;
		String havenowToken = null;
		try {
			token = NowAuthService.getAuthCode(this, "YOUR_CLIENT_ID.apps.googleusercontent.com");
			Logger.debug(LOG_TAG, "Got token");
		} catch (NowAuthService.HaveTokenAlreadyException e) {
			Logger.error(LOG_TAG, "Have token already", e);
			havenowToken = e.getAccessToken();
		}

		//Clear cached token
		if (havenowToken != null) {
			// The cached token is revoked but not returned, so this call yields null, the caller
			// posts nothing, and the alarm stays on so a later run can ask for a fresh code.
			revokeToken(havenowToken);
		}

		Logger.debug(LOG_TAG, "Google Now auth token received: " + (token != null));
		return token;
	}

	private boolean revokeToken(String token) {

		boolean result = false;

		try {
			String url = String.format("https://accounts.google.com/o/oauth2/revoke?token=%s", token);
			// Both failure types are logged and reported rather than thrown, so result stays false
			// and the caller carries on whatever happens here.
			result = ResponseUtils.isSuccessful(
					ResponseParser.parse(this, HttpClient.INSTANCE.send(this, url, "POST", null)).content);
			if (result) {
				Logger.debug(LOG_TAG, "Revoked token successfully");
			}
		} catch (IOException e) {
			Logger.debug(LOG_TAG, "Failed to revoke the token ", e);
			Life360SilentException.report(e);
		} catch (JSONException e) {
			Logger.debug(LOG_TAG, "Failed to revoke the token ", e);
			Life360SilentException.report(e);
		}

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Context mContext = this;
		boolean needsToken = false;
		boolean needsAlarm = false;
		Intent serviceIntent = new Intent(mContext, GoogleNowService.class);
		// Checked before the pending intent below is created, which would otherwise always be found
		boolean alarmUp = (PendingIntent.getService(mContext, GOOGLENOW_UPLOAD_INTENT_ID, serviceIntent,
				PendingIntent.FLAG_NO_CREATE) != null);
		// With flags 0 this creates or reuses the pending intent that has the same id and intent,
		// so the cancel at the end matches any alarm set by an earlier run.
		PendingIntent serviceAlarmIntent = PendingIntent.getService(mContext, GOOGLENOW_UPLOAD_INTENT_ID, serviceIntent, 0);
		AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Only a non-success reply sets needsToken; a network or parse failure schedules a retry
		// without asking for an auth code while the server state is unknown.
		try {
			boolean token = ResponseUtils.isSuccessful(
					HttpClient.INSTANCE.get(mContext, "https://api.tracker.example/v3/users/googlenow/token").content);
			if (token) {
				Logger.debug(LOG_TAG, "Server has token already");
			} else {
				needsToken = true;
				needsAlarm = true;
				Logger.debug(LOG_TAG, "Need new token");
			}
		} catch (IOException e) {
			needsAlarm = true;
			Logger.debug(LOG_TAG, "Failed to retrieve token", e);
		} catch (JSONException e) {
			needsAlarm = true;
			Logger.debug(LOG_TAG, "Failed to retrieve token", e);
		}

		if (needsToken) {

			String token = null;
			try {
				token = fetchAuthToken();
			} catch (IOException e) {
				Logger.debug(LOG_TAG, "Could not get token ", e);
			} catch (NowAuthService.DisabledException e) {
				Logger.debug(LOG_TAG, "Could not get token ", e);
			} catch (NowAuthService.UnauthorizedException e) {
				Logger.debug(LOG_TAG, "Not authorized to get token? ", e);
			} catch (NowAuthService.TooManyRequestsException e) {
				Logger.debug(LOG_TAG, "Trying too often? ", e);
			} catch (NowAuthService.HaveTokenAlreadyException e) {
				Logger.error(LOG_TAG, "Have token already", e);
				Life360SilentException.report(e);
			}

			// isEmpty also covers the null left by any failed or revoking fetch above.
			if (!TextUtils.isEmpty(token)) {
				HashMap<String, String> mapParams = new HashMap<String, String>();
				mapParams.put("code", token);

				try {
					if (ResponseUtils.isSuccessful(HttpClient.INSTANCE.post(mContext,
							"https://api.tracker.example/v3/users/googlenow/token", mapParams).content)) {
						// Only a successful post clears the retry; every failure path leaves
						// needsAlarm true.
						needsAlarm = false;
						Logger.debug(LOG_TAG, "Updated server with the token successfully");
					}
				} catch (IOException e) {
					Logger.debug(LOG_TAG, "Failed to send token", e);
				} catch (JSONException e) {
					Logger.debug(LOG_TAG, "Failed to read response", e);
				}
			}
		}

		// We want to update one a day.
		if (needsAlarm) {
			// Skipping when an alarm exists keeps each run from resetting the schedule. A trigger
			// time of 0 in elapsed realtime is already past, so the first alarm fires at once and
			// then roughly daily.
			if (!alarmUp) {
				Logger.debug(LOG_TAG, "Setting new alarm.");
				mAlarmManager.setInexactRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						0,
						AlarmManager.INTERVAL_DAY,
						serviceAlarmIntent);
			} else {
				Logger.debug(LOG_TAG, "Alarm already set.");
			}
		} else {
			// Reached when the server already has a token or has just accepted one, which stops
			// further runs.
			mAlarmManager.cancel(serviceAlarmIntent);
		}
	}
}
