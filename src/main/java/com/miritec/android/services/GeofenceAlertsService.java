/*
 * Shows geofence alert notifications in response to started intents. sendGeofenceCreated packs
 * circle, place, message and notification group into an intent and starts the service.
 * onStartCommand handles each intent directly on the main thread: it routes by action suffix and
 * creates a new GeofenceAlertNotifier for each alert, scoped to the circle and notification group.
 */
package com.miritec.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miritec.android.safetymap.service.GeofenceAlertNotifier;
import com.miritec.android.utils.Logger;

public class GeofenceAlertsService extends Service
{

	/**
	 * The action is the package name plus a suffix, which handleIntent matches with endsWith.
	 */
	public static void sendGeofenceCreated(final Context context, final String circleId, final String placeId, final String message, String notificationGroupId)
	{
		Intent intent = new Intent(context, GeofenceAlertsService.class);
		intent.setAction(context.getPackageName() + CustomIntent.ACTION_GEOFENCE_CREATED);
		intent.putExtra(CustomIntent.EXTRA_PLACE_ID, placeId);
		intent.putExtra(CustomIntent.EXTRA_CIRCLE_ID, circleId);
		intent.putExtra(CustomIntent.EXTRA_MESSAGE, message);
		intent.putExtra(CustomIntent.EXTRA_NOTIFICATION_GROUP_ID, notificationGroupId);

		context.startService(intent);
	}


	/**
	 * Each call builds a fresh notifier; no notifier state is kept between intents.
	 */
	private void createGeofence(String circleId, String placeId, String message, String notificationGroupId)
	{
		(new GeofenceAlertNotifier(this, circleId, notificationGroupId)).notifyGeofenceCreated(placeId, message);
	}

	private void handleGeofenceViolation(String circleId, String placeId, String message, String notificationGroupId)
	{
		(new GeofenceAlertNotifier(this, circleId, notificationGroupId)).notifyGeofenceViolation(placeId, message);
	}

	/**
	 * Reads all four extras before branching, so both alert kinds get the same arguments. An
	 * action that matches neither suffix is ignored.
	 */
	public void handleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			String circleId = intent.getStringExtra(CustomIntent.EXTRA_CIRCLE_ID);
			String placeId = intent.getStringExtra(CustomIntent.EXTRA_PLACE_ID);
			String message = intent.getStringExtra(CustomIntent.EXTRA_MESSAGE);
			String notificationId = intent.getStringExtra(CustomIntent.EXTRA_NOTIFICATION_GROUP_ID);

			if (action.endsWith(CustomIntent.ACTION_GEOFENCE_CREATED))
			{
				createGeofence(circleId, placeId, message, notificationId);
			}
			else if (action.endsWith(CustomIntent.ACTION_GEOFENCE_VIOLATION))
			{
				handleGeofenceViolation(circleId, placeId, message, notificationId);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Handles the intent synchronously on the main thread. START_NOT_STICKY means the system does
	 * not recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Logger.debug(TAG, "onStartCommand started");
		handleIntent(intent);
		return Service.START_NOT_STICKY;
	}

	private static final String TAG = "GeofenceAlertsService";

	private IBinder binder;

	static class CustomIntent
	{
		static final String ACTION_GEOFENCE_CREATED = ".CustomIntent.ACTION_GEOFENCE_CREATED";
		static final String ACTION_GEOFENCE_VIOLATION = ".CustomIntent.ACTION_GEOFENCE_VIOLATION";
		static final String EXTRA_CIRCLE_ID = ".CustomIntent.EXTRA_CIRCLE_ID";
		static final String EXTRA_PLACE_ID = ".CustomIntent.EXTRA_PLACE_ID";
		static final String EXTRA_MESSAGE = ".CustomIntent.EXTRA_MESSAGE";
		/**
		 * Unlike the other keys, this one has no leading-dot prefix; senders and readers must use
		 * this exact string.
		 */
		static final String EXTRA_NOTIFICATION_GROUP_ID = "EXTRA_NOTIFICATION_GROUP_ID";
	}
}
