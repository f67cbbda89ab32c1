/*
 * Runs connected-home security commands from notification actions and builds the PendingIntents
 * for those actions. createPendingIntent sends the disarm action to activities and every other
 * action back to this IntentService. onHandleIntent runs on the worker thread: it records an
 * optional analytics metric, then acts only if the circle's session has the provider both present
 * and active. It maps the action to a SecurityAction, shows a progress notification, calls the
 * session manager, and shows a result. Success broadcasts an update; failure shows an error
 * notification whose action retries the same request.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.ui.iot.HomeControlsActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.iot.IotSessionManager;

import java.io.IOException;

import org.json.JSONException;

public class IOTIntentService extends IntentService
{
	/**
	 * The disarm action opens activities instead of the service. The remaining actions return to
	 * onHandleIntent, carrying the place, circle and optional metric.
	 */
	public static PendingIntent createPendingIntent(final Context context, final String action, final String placeId, final String circleId, final String metric, final int request)
	{
		Intent intent;
		if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_DISARM))
		{
			// The map activity is placed under the controls activity, so backing out of the
			// controls screen lands on the map.
			Intent activityIntent = MainMapActivity.createIntent(context);;
			Intent actionIntent = new Intent(context, HomeControlsActivity.class).setAction(action).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(EXTRA_CIRCLE_ID, circleId).putExtra(EXTRA_PLACE_ID, placeId);
			if (!TextUtils.isEmpty(metric))
			{
				actionIntent.putExtra(EXTRA_METRIC, metric);
			}
			// The request code is fixed for this branch. FLAG_UPDATE_CURRENT replaces the extras
			// of an existing matching PendingIntent instead of creating another, so the caller's
			// request value is ignored here.
			return PendingIntent.getActivities(context, 0x45B, new Intent[] { activityIntent, actionIntent }, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			// PendingIntent matching ignores extras, so the request code is what keeps intents
			// with the same action apart.
			intent = new Intent(context, IOTIntentService.class).setAction(action).putExtra(EXTRA_PLACE_ID, placeId).putExtra(EXTRA_CIRCLE_ID, circleId);
		if (!TextUtils.isEmpty(metric))
		{
			intent.putExtra(EXTRA_METRIC, metric);
		}

		return PendingIntent.getService(context, request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	}

	public IOTIntentService()
	{
		super(IOTIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		final String placeId = intent.getStringExtra(EXTRA_PLACE_ID);
		final String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);

		String metric = null;
		// The metric is tracked each time the intent is delivered, so a retry tracks it again. An
		// empty metric only logs a warning.
		if (intent.hasExtra(EXTRA_METRIC))
		{
			metric = intent.getStringExtra(EXTRA_METRIC);
			if (!TextUtils.isEmpty(metric))
			{
				Analytics.trackEvent(metric);
			}
			else
			{
				Logger.warn(TAG, "empty metric " + intent);
			}
		}
		IotSessionManager sessionManager = IotSessionManager.getInstance(this, circleId);
		
		// Both conditions are required. Otherwise the circle's notifications are cleared and
		// nothing is sent.
		if (sessionManager.hasProvider(ADT_CONNECTED_HOME_PROVIDER) && sessionManager.isProviderActive(ADT_CONNECTED_HOME_PROVIDER))
		{
			SecurityAction securityAction = SecurityAction.INVALID;

			if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_ARM_AWAY))
			{
				securityAction = SecurityAction.ARM_AWAY;
			}
			else if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_ARM_STAY))
			{
				Analytics.trackEvent("adt-push-everyone_left-arm_stay");
				securityAction = SecurityAction.ARM_STAY;
			}
			else if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_DISARM))
			{
				Analytics.trackEvent("adt-push-first_person_in-disarm");
				securityAction = SecurityAction.DISARM;
			}
			else if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_TURN_ON_LIGHTS))
			{
				Analytics.trackEvent("adt-push-first_person_in-lights_on");
				securityAction = SecurityAction.TURN_ON_LIGHTS;
			}
			else if (action.endsWith(CustomIntent.ACTION_APP_TO_BACKGROUND))
			{
				// Background and refresh actions return right away and show no progress or result
				// notification.
				sessionManager.onAppToBackground(this);
				return;
			}
			else if (action.endsWith(CustomIntent.ACTION_CONNECTED_HOME_UPDATED))
			{
				// A refresh failure is only logged; no error notification follows.
				try
				{
					sessionManager.refresh();
				}
				catch (IOException | JSONException | ApiException ex)
				{
					Logger.error(TAG, ex.getLocalizedMessage(), ex);
				}
				return;
			}
			else
			{
				return;
			}

			boolean result = false;
			try
			{
					// Each case shows progress before the call and the result after it. If the
					// call throws, the result notification is skipped and result stays false.
					switch (securityAction)
					{
						case ARM_AWAY:
							AppSessionStarter.showProgressNotification(this, getString(R.string.adt_system_disarmed), getString(R.string.arming_security_system_away), circleId, placeId);
							sessionManager.armAway(ADT_CONNECTED_HOME_PROVIDER, placeId, circleId);
						AppSessionStarter.showResultNotification(this, getString(R.string.your_security_system_armed), circleId, placeId, true);
							break;

						case ARM_STAY:
							AppSessionStarter.showProgressNotification(this, getString(R.string.adt_system_disarmed), getString(R.string.arming_security_system_stay), circleId, placeId);
							sessionManager.armStay(ADT_CONNECTED_HOME_PROVIDER, placeId, circleId);
						AppSessionStarter.showResultNotification(this, getString(R.string.your_security_system_armed), circleId, placeId, true);
							break;

						case DISARM:
							AppSessionStarter.showProgressNotification(this, getString(R.string.adt_system_armed), getString(R.string.disarming_security_system), circleId, placeId);
							sessionManager.disarm(ADT_CONNECTED_HOME_PROVIDER, placeId, circleId);
						AppSessionStarter.showResultNotificationWithMetric(this, getString(R.string.would_you_like_to_arm), circleId, placeId, true, "adt-push-disarm_success-body");
							break;

						case TURN_ON_LIGHTS:
							AppSessionStarter.showProgressNotification(this, getString(R.string.adt_system_armed), getString(R.string.turning_on_lights), circleId, placeId);
							sessionManager.turnOnLights(ADT_CONNECTED_HOME_PROVIDER, placeId, circleId);
						AppSessionStarter.showResultNotification(this, getString(R.string.lights_turned_on), circleId, placeId, true);
							break;

						default:
							break;
					}
					// if code doesn't throw an exception, request was completed successfully.
					result = true;
			}
			catch (JSONException | IOException | ApiException e)
			{
				Logger.error(TAG, e.getMessage(), e);
			}
			if (result)
			{
				String packageName = getPackageName();
				// setPackage limits the update broadcast to this app's own receivers.
				Intent updateIntent = new Intent(packageName + CustomIntent.ACTION_CONNECTED_HOME_UPDATED).setPackage(packageName);
				sendBroadcast(updateIntent);
			}
			else
			{
				// Each action gets its own request code, so retry PendingIntents for different
				// actions do not overwrite one another. The default text and 1112 apply when no
				// case matches.
				String errorText = getString(R.string.unable_to_access_system);
				int errorRequest = 1112;
				switch (securityAction)
				{
					case ARM_AWAY:
						errorText = getString(R.string.adt_system_was_not_armed);
						errorRequest = 1113;
						break;

					case ARM_STAY:
						errorText = getString(R.string.adt_system_was_not_armed);
						errorRequest = 1114;
						break;

					case DISARM:
						errorText = getString(R.string.adt_system_was_not_disarmed);
						errorRequest = 1115;
						break;

					case TURN_ON_LIGHTS:
						errorText = getString(R.string.failed_to_turn_on_lights);
						errorRequest = 1116;
						break;

					default:
						break;
				}

				// The retry carries the same action, ids and metric. A failed disarm (1115) still
				// retries through the activity branch, which uses its fixed request code.
				AppSessionStarter.showResultNotificationWithAction(this, errorText, circleId, placeId, false, createPendingIntent(this, action, placeId, circleId, metric, errorRequest));
			}
		}
		else
		{
			AppSessionStarter.clearNotifications(circleId, this);
			Logger.warn(TAG, "No connected home setup.");
		}
	}

	private static final String TAG = "IOTIntentService";

	// adt strings
	private static final String ADT_CONNECTED_HOME_PROVIDER = "adt";

	/**
	 * Extra keys that createPendingIntent writes and onHandleIntent reads.
	 */
	private static final String EXTRA_PLACE_ID = "EXTRA_PLACE_ID";
	private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
	private static final String EXTRA_METRIC = "EXTRA_METRIC";

	static class CustomIntent
	{
		static final String ACTION_CONNECTED_HOME_ARM_AWAY = ".CustomIntent.ACTION_CONNECTED_HOME_ARM_AWAY";
		static final String ACTION_CONNECTED_HOME_ARM_STAY = ".CustomIntent.ACTION_CONNECTED_HOME_ARM_STAY";
		static final String ACTION_CONNECTED_HOME_DISARM = ".CustomIntent.ACTION_CONNECTED_HOME_DISARM";
		static final String ACTION_CONNECTED_HOME_TURN_ON_LIGHTS = ".CustomIntent.ACTION_CONNECTED_HOME_TURN_ON_LIGHTS";
		static final String ACTION_CONNECTED_HOME_UPDATED = ".CustomIntent.ACTION_CONNECTED_HOME_UPDATED";
		/**
		 * Suffix matched with endsWith, like the other actions.
		 */
		static final String ACTION_APP_TO_BACKGROUND = ".Life360BaseApplication.ACTION_APP_TO_BACKGROUND";
	}

	/**
	 * INVALID is only the starting value; actions that map to no command return before the switch.
	 */
	private enum SecurityAction
	{
		ARM_AWAY, ARM_STAY, DISARM, TURN_ON_LIGHTS, INVALID
	}
}
