/*
 * Keeps a saved queue of failed SMS sends and sets a one-hour alarm for each one, then hands an
 * entry to the platform path if nothing clears it first. Static helpers start the service with
 * intents, and onHandleIntent reloads both queues from SharedPreferences before it dispatches on
 * the action suffix. Retry and timeout records share one key, the address followed by the message,
 * and that key is also the alarm intent's category, so cancel, remove and re-arm all find the same
 * record. When TimeOutReceiver fires, it returns its intent as SMS_SEND_PLATFORM, and that intent
 * is forwarded to SmsSenderService with the carrier method.
 */
package com.miritec.android.core.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.miritec.android.models.gson.InterfaceAdapter;
import com.miritec.android.receivers.PhoneStateReceiver;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsRetryService extends IntentService
{
	/**
	 * Highest retry count that is queued. onHandleIntent increments the incoming count first, so
	 * an intent that arrives with count 10 becomes 11 and goes straight to the platform path.
	 */
	private static final int MAX_RETRIES = 10;
	/**
	 * Preference key that holds a JSON array of serialized SmsRetryData strings.
	 */
	private static final String PREFS_SMS_RETRY_QUEUE = "PREFS_SMS_RETRY_QUEUE";
	/**
	 * Preference key that holds a JSON array of serialized SmsTimeoutData strings, one per armed
	 * alarm.
	 */
	private static final String PREFS_SMS_TIMEOUT_STRING = "PREFS_SMS_TIMEOUT_STRING";
	private static final String SMS_RETRY_PREFERENCES = "SMS_RETRY_PREFERENCES";

	/**
	 * Obtained in onCreate; every schedule and cancel goes through it.
	 */
	private AlarmManager alarmManager = null;
	/**
	 * In-memory copies of the two preference arrays, created in onCreate and rebuilt from
	 * preferences at the start of each handled intent.
	 */
	private List<SmsRetryData> retryQueue;
	private List<SmsTimeoutData> timeoutQueue = null;

	public SmsRetryService()
	{
		super("SmsRetryTimeoutService");
	}

	/**
	 * Queues a failed send. The caller's intent must carry the SmsSenderService extras, because
	 * its action and target class are overwritten while its extras are kept.
	 */
	public static void addRetrySms(Context context, Intent sms)
	{
		sms.setAction(context.getPackageName() + ".SmsRetryService.ADD_RETRY_SMS");
		sms.setClass(context, SmsRetryService.class);

		context.startService(sms);
	}

	/**
	 * Copies the send extras into a retry record. The listener is read back as a Serializable, so
	 * it must have been put in as one.
	 */
	private SmsRetryData buildRetryData(Intent sms, int retryCount)
	{
		String inviteUserId = sms.getStringExtra(SmsSenderService.SMS_INVITE_USER_ID);
		String address = sms.getStringExtra(SmsSenderService.SMS_ADDRESS);
		String message = sms.getStringExtra(SmsSenderService.SMS_MESSAGE);
		String type = sms.getStringExtra(SmsSenderService.SMS_TYPE);
		SmsSenderService.SmsSendResultListener handleFailed = (SmsSenderService.SmsSendResultListener) sms.getSerializableExtra(SmsSenderService.SMS_RESULT_LISTENER);

		return new SmsRetryData(inviteUserId, address, message, type, retryCount, handleFailed);
	}

	/**
	 * Cancels the alarm of every timeout record, then empties the list and its preference in a
	 * single write.
	 */
	private void cancelAllTimeouts()
	{
		if (timeoutQueue != null)
		{
			for (SmsTimeoutData timeoutData : timeoutQueue)
			{
				// Passes false because removing from timeoutQueue inside this for-each loop would
				// break the iteration; the clear below removes everything at once.
				cancelTimeout(timeoutData.categoryString, false);
			}

			timeoutQueue.clear();
			saveTimeoutQueue();
		}
	}

	/**
	 * Rebuilds the intent from scheduleTimeout with the same class and category. PendingIntent
	 * matching ignores extras, so this finds the alarm armed for that key. Cancelling both the
	 * PendingIntent and the alarm stops it from firing and from being found later with
	 * FLAG_NO_CREATE.
	 */
	private void cancelTimeout(String categoryString, boolean removePref)
	{
		Intent timeOutReceiver = new Intent(this, TimeOutReceiver.class);
		timeOutReceiver.addCategory(categoryString);
		PendingIntent timeout = PendingIntent.getBroadcast(this, 0, timeOutReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

		if (timeout != null)
		{
			timeout.cancel();
			alarmManager.cancel(timeout);
			if (removePref)
			{
				removeTimeout(categoryString);
			}
		}
	}

	/**
	 * Handles a send that succeeded or was dropped. The key is rebuilt as address plus message;
	 * for example "5551234" and "hi" give "5551234hi", which matches SmsRetryData.toString.
	 */
	private void cancelTimeout(Intent sms)
	{
		String message = sms.getStringExtra(SmsSenderService.SMS_MESSAGE);
		cancelTimeout(sms.getStringExtra(SmsSenderService.SMS_ADDRESS) + message, true);
		removeRetry(sms.getStringExtra(SmsSenderService.SMS_ADDRESS) + message);

		// if there are no more things to cancel, disable the receivers; the service stops itself once idle
		if (timeoutQueue.isEmpty())
		{
			setReceiversEnabled(false);
		}
	}

	/**
	 * Switches the PhoneStateReceiver and TimeOutReceiver manifest components together, so both
	 * can be turned off when no work is queued.
	 */
	private void setReceiversEnabled(boolean enabled)
	{
		DensityUtils.setComponentEnabled(getBaseContext(), PhoneStateReceiver.class, enabled);
		DensityUtils.setComponentEnabled(getBaseContext(), TimeOutReceiver.class, enabled);

		if (enabled)
		{
			Logger.debug("SmsRetryTimeoutService", "receivers enabled");
		}
		else
		{
			Logger.debug("SmsRetryTimeoutService", "receivers disabled");
		}
	}

	/**
	 * Removes only the retry array, from preferences and from memory; timeout records and their
	 * alarms stay.
	 */
	private void clearRetryQueue()
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(PREFS_SMS_RETRY_QUEUE);
		editor.apply();
		retryQueue.clear();
	}

	/**
	 * Disables both receivers and wipes every key in the preference file; alarms that are already
	 * armed are not cancelled here.
	 */
	private void clearState()
	{
		setReceiversEnabled(false);
		getPrefs().edit().clear().apply();
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(SMS_RETRY_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Asks the service to drop the retry and the timeout for the send described by the intent's
	 * address and message extras.
	 */
	public static void cancelPendingSingleSend(Context context, Intent sms)
	{
		sms.setClass(context, SmsRetryService.class);
		sms.setAction(context.getPackageName() + ".SmsRetryService.CANCEL_PENDING_SINGLE_SEND");
		context.startService(sms);
	}

	public static void userLoggedOut(Context context)
	{
		Intent shutdown = new Intent(context, SmsRetryService.class);
		shutdown.setAction(context.getPackageName() + ".SmsRetryService.ACTION_USER_LOGGED_OUT");
		context.startService(shutdown);
	}


	/**
	 * Re-arms an alarm for each saved retry whose alarm no longer exists.
	 */
	public static void restartSmsRetry(Context context)
	{
		Intent retryIntent = new Intent(context, SmsRetryService.class);
		retryIntent.setAction(context.getPackageName() + ".SmsRetryService.ACTION_RESTART_SMS_RETRY");
		context.startService(retryIntent);
	}

	/**
	 * Handled by clearing all saved state before the queues are loaded.
	 */
	public static void versionUpgrade(Context context)
	{
		Intent shutdown = new Intent(context, SmsRetryService.class);
		shutdown.setAction(context.getPackageName() + ".SmsRetryService.ACTION_VERSION_UPGRADE");
		context.startService(shutdown);
	}

	/**
	 * Resends every queued retry at once through SmsSenderService.
	 */
	public static void retryAllSmsInQueue(Context context)
	{
		Intent retryAll = new Intent(context, SmsRetryService.class);
		retryAll.setAction(context.getPackageName() + ".SmsRetryService.RETRY_ALL_SMS_IN_QUEUE");
		context.startService(retryAll);
	}

	/**
	 * Used by TimeOutReceiver; the intent's send extras are kept and forwarded to
	 * SmsSenderService.
	 */
	public static void sendSmsPlatform(Context context, Intent intent)
	{
		intent.setClass(context, SmsRetryService.class);
		intent.setAction(context.getPackageName() + ".SmsRetryService.SMS_SEND_PLATFORM");
		context.startService(intent);
	}

	/**
	 * Replaces retryQueue with the stored array; a missing or unparsable array reads as empty.
	 */
	private void loadRetryQueue()
	{
		SharedPreferences prefs = getPrefs();
		retryQueue.clear();

		// Build JSON representation of the set of SMS retries
		JSONArray json;
		try
		{
			json = new JSONArray(prefs.getString(PREFS_SMS_RETRY_QUEUE, "[]"));
		}
		catch (JSONException e)
		{
			json = new JSONArray();
		}

		for (int i = 0; i < json.length(); i++)
		{
			try
			{
				String jsonData = json.getString(i);

				// The adapter lets Gson rebuild the listener field, which is declared as an
				// interface type.
				Gson deserializer = new GsonBuilder().registerTypeAdapter(SmsSenderService.SmsSendResultListener.class, new InterfaceAdapter()).create();

				SmsRetryData data = deserializer.fromJson(jsonData, SmsRetryData.class);
				retryQueue.add(data);
			}
			catch (JSONException | JsonSyntaxException e)
			{
				Logger.error("SmsRetryTimeoutService", "Failed to add SmsTimeoutData from shared preferences.");
				// One bad entry wipes the whole preference file, though entries already read stay
				// in retryQueue for this intent.
				getPrefs().edit().clear().apply();
			}
		}
	}

	/**
	 * Rewrites the whole retry array from retryQueue; it is used after a removal.
	 */
	private void saveRetryQueue()
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		JSONArray json = new JSONArray();

		for (SmsRetryData data : retryQueue)
		{
			json.put(data.toJson());
		}

		editor.putString(PREFS_SMS_RETRY_QUEUE, json.toString());
		editor.apply();
	}

	private void saveTimeoutQueue()
	{
		SharedPreferences.Editor editor = getPrefs().edit();
		JSONArray json = new JSONArray();

		for (SmsTimeoutData data : timeoutQueue)
		{
			json.put(data.toJson());
		}

		editor.putString(PREFS_SMS_TIMEOUT_STRING, json.toString());
		editor.apply();
	}

	/**
	 * Works like loadRetryQueue but for timeout records. A plain Gson is enough because
	 * SmsTimeoutData holds only a string and an int.
	 */
	public void loadTimeoutQueue()
	{
		SharedPreferences prefs = getPrefs();
		timeoutQueue.clear();
		JSONArray json;

		try
		{
			json = new JSONArray(prefs.getString(PREFS_SMS_TIMEOUT_STRING, "[]"));
		}
		catch (JSONException e)
		{
			json = new JSONArray();
		}

		for (int i = 0; i < json.length(); i++)
		{
			try
			{
				String jsonData = json.getString(i);
				Gson deserializer = new Gson();

				SmsTimeoutData data = deserializer.fromJson(jsonData, SmsTimeoutData.class);
				timeoutQueue.add(data);
			}
			catch (JSONException | JsonSyntaxException e)
			{
				Logger.error("SmsRetryTimeoutService", "Failed to add SmsTimeoutData from shared preferences.");
				getPrefs().edit().clear().apply();
			}
		}
	}

	/**
	 * Returns null, so the service cannot be bound and is reached through startService.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		timeoutQueue = new LinkedList<>();
		retryQueue = new LinkedList<>();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Runs each queued intent on the worker thread, one at a time. Both queues are reloaded first
	 * so each action sees the latest saved state.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action.endsWith(".SmsRetryService.ACTION_VERSION_UPGRADE"))
			{
				// Clearing before the loads below means the upgrade starts from empty queues; no
				// branch below matches this action.
				clearState();
			}

			loadRetryQueue();
			loadTimeoutQueue();

			if (action.endsWith(".SmsRetryService.CANCEL_PENDING_SINGLE_SEND"))
			{
				cancelTimeout(intent);
			}
			else if (action.endsWith(".SmsRetryService.SMS_SEND_PLATFORM"))
			{
				sendViaPlatform(intent);
			}
			else if (action.endsWith(".SmsRetryService.ADD_RETRY_SMS"))
			{
				int retryCount = intent.getIntExtra(SmsSenderService.SMS_RETRY_COUNT, 0);
				// The count from the extra is the number of earlier attempts. It defaults to 0, so
				// a first failure is stored as 1.
				retryCount++;

				if (retryCount > MAX_RETRIES)
				{
					sendViaPlatform(intent);
				}
				else
				{
					SmsRetryData retryData = buildRetryData(intent, retryCount);
					// Equality uses only address and message, so a repeated failure for the same
					// text is ignored and keeps its earlier count.
					if (!retryQueue.contains(retryData))
					{
						scheduleTimeout(retryData);
						// scheduleTimeout reads timeoutQueue to decide whether to arm.
						// saveRetryData appends to the stored array, and the add below keeps
						// memory in step with it.
						saveRetryData(retryData);
						retryQueue.add(retryData);
					}
				}
			}
			else if (action.endsWith(".SmsRetryService.RETRY_ALL_SMS_IN_QUEUE"))
			{
				retryAllQueued();
			}
			else if (action.endsWith(".SmsRetryService.ACTION_RESTART_SMS_RETRY"))
			{
				retryQueuedSms();
			}
			else if (action.endsWith(".SmsRetryService.ACTION_USER_LOGGED_OUT"))
			{
				clearState();
			}
			else if (action.endsWith(".SmsRetryService.CANCEL_PENDING_SENDS"))
			{
				cancelAllTimeouts();
				setReceiversEnabled(false);
			}
		}
	}

	/**
	 * Sends each entry with its stored count and no listener, then drops the whole retry queue;
	 * timeout records and alarms are left as they are.
	 */
	private void retryAllQueued()
	{
		// go ahead and try to resend them immediately
		for (SmsRetryData data : retryQueue)
		{
			SmsSenderService.sendSms(getBaseContext(), data.type, data.userId, data.address, data.message, data.retryCount, null);
		}
		clearRetryQueue();
		// Only PhoneStateReceiver is disabled here; TimeOutReceiver stays enabled for any alarms
		// still armed.
		DensityUtils.setComponentEnabled(getBaseContext(), PhoneStateReceiver.class, false);
	}

	/**
	 * Arms an alarm for every queued entry whose category is not already in timeoutQueue with a
	 * live alarm.
	 */
	private void retryQueuedSms()
	{
		if (retryQueue.size() > 0)
		{
			for (SmsRetryData data : retryQueue)
			{
				// Uses the same class and category as scheduleTimeout, so FLAG_NO_CREATE below
				// returns null when no such alarm exists.
				Intent armed = new Intent(this, TimeOutReceiver.class);
				armed.addCategory(data.toString());
				if (PendingIntent.getBroadcast(this, 0, armed, PendingIntent.FLAG_NO_CREATE) == null)
				{
					// Drops the stale timeout record so that scheduleTimeout no longer finds it
					// and arms a fresh alarm.
					removeTimeout(data.toString());
				}
				scheduleTimeout(data);
			}
			setReceiversEnabled(true);
		}
	}

	/**
	 * Arms at most one alarm per key; if timeoutQueue already holds the category, nothing happens.
	 * The alarm fires after 1000 * 60 * 60 = 3,600,000 ms of elapsed time and wakes the device.
	 */
	private void scheduleTimeout(SmsRetryData retryData)
	{
		String category = retryData.toString();
		SmsTimeoutData timeoutData = new SmsTimeoutData(category, SmsTimeoutData.TYPE_RETRY);
		// SmsTimeoutData equality compares only the category, so the type does not affect this
		// lookup.
		int ix = timeoutQueue.indexOf(timeoutData);
		if (ix == -1)
		{
			Intent timeOutReceiver = new Intent(this, TimeOutReceiver.class);
			timeOutReceiver.putExtra(SmsSenderService.SMS_INVITE_USER_ID, retryData.userId);
			timeOutReceiver.putExtra(SmsSenderService.SMS_ADDRESS, retryData.address);
			timeOutReceiver.putExtra(SmsSenderService.SMS_MESSAGE, retryData.message);
			timeOutReceiver.putExtra(SmsSenderService.SMS_TYPE, retryData.type);
			timeOutReceiver.putExtra(SmsSenderService.SMS_RETRY_COUNT, retryData.retryCount);
			timeOutReceiver.putExtra(SmsSenderService.SMS_RESULT_LISTENER, retryData.failedListener);
			timeOutReceiver.addCategory(category);
			// FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent with this
			// entry's current values, such as the new retry count.
			PendingIntent timeout = PendingIntent.getBroadcast(this, 0, timeOutReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

			// This adds the record to timeoutQueue, and the size check below depends on that.
			saveTimeoutData(timeoutData);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + (1000L * 60 * 60)), timeout);

			// if this is the first SMS added, enable the receiver
			if (timeoutQueue.size() == 1)
			{
				setReceiversEnabled(true);
			}
		}
	}

	/**
	 * Forwards the intent to SmsSenderService with the carrier method and drops its retry and
	 * timeout records; the alarm itself is not cancelled here.
	 */
	private void sendViaPlatform(Intent sms)
	{
		String message = sms.getStringExtra(SmsSenderService.SMS_MESSAGE);
		String retryRecordId = sms.getStringExtra(SmsSenderService.SMS_ADDRESS) + message;

		sms.setClass(this, SmsSenderService.class);
		sms.putExtra(SmsSenderService.SMS_SEND_METHOD, SmsSenderService.SEND_METHOD_CARRIER);
		startService(sms);
		removeRetry(retryRecordId);
		removeTimeout(retryRecordId);

		// Receivers are disabled once both lists are empty.
		if (retryQueue.isEmpty() && timeoutQueue.isEmpty())
		{
			setReceiversEnabled(false);
		}
	}

	/**
	 * Appends one record to the stored array and to timeoutQueue. It does not check for
	 * duplicates; scheduleTimeout does that beforehand.
	 */
	private void saveTimeoutData(SmsTimeoutData timeoutData)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		// Build JSON representation of the set of SMS timeouts
		JSONArray json;
		try
		{
			json = new JSONArray(prefs.getString(PREFS_SMS_TIMEOUT_STRING, "[]"));
		}
		catch (JSONException e)
		{
			json = new JSONArray();
		}

		json.put(timeoutData.toJson());
		editor.putString(PREFS_SMS_TIMEOUT_STRING, json.toString());
		editor.apply();
		timeoutQueue.add(timeoutData);
	}

	/**
	 * Appends to the stored array only; the caller adds the record to retryQueue.
	 */
	private void saveRetryData(SmsRetryData retryData)
	{
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		// Build JSON representation of the set of SMS retries
		JSONArray json;
		try
		{
			json = new JSONArray(prefs.getString(PREFS_SMS_RETRY_QUEUE, "[]"));
		}
		catch (JSONException e)
		{
			json = new JSONArray();
		}

		json.put(retryData.toJson());
		editor.putString(PREFS_SMS_RETRY_QUEUE, json.toString());
		editor.apply();
	}

	/**
	 * Removes the first record whose category matches and rewrites the stored array. The break
	 * ends the loop right after the list changes.
	 */
	private void removeTimeout(String categoryString)
	{
		for (SmsTimeoutData timeoutData : timeoutQueue)
		{
			if (TextUtils.equals(categoryString, timeoutData.categoryString))
			{
				timeoutQueue.remove(timeoutData);

				saveTimeoutQueue();
				break;
			}
		}
	}

	/**
	 * Follows the same pattern as removeTimeout, matching on SmsRetryData.toString.
	 */
	private void removeRetry(String recordId)
	{
		for (SmsRetryData data : retryQueue)
		{
			if (TextUtils.equals(recordId, data.toString()))
			{
				retryQueue.remove(data);
				saveRetryQueue();
				break;
			}
		}
	}

	/**
	 * Record of one armed alarm, serialized with Gson into PREFS_SMS_TIMEOUT_STRING.
	 */
	static class SmsTimeoutData implements Serializable
	{
		public static final int TYPE_PERMISSION = 1;
		public static final int TYPE_RETRY = 2;

		/**
		 * Intent category of the alarm, equal to the retry key of address plus message.
		 */
		String categoryString;
		int type;

		public SmsTimeoutData(String categoryString, int type)
		{
			this.categoryString = categoryString;
			this.type = type;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			SmsTimeoutData that = (SmsTimeoutData) o;

			return !(categoryString != null ? !categoryString.equals(that.categoryString) : that.categoryString != null);

		}

		@Override
		public int hashCode()
		{
			// Matches equals, which uses only the category; a null category hashes to 336.
			return (categoryString != null ? categoryString.hashCode() : 0) + 336;
		}

		public String toJson()
		{
			Gson serializer = new Gson();
			return serializer.toJson(this);
		}
	}

	/**
	 * Holds everything needed to resend one failed SMS; it is serialized by Gson into
	 * PREFS_SMS_RETRY_QUEUE.
	 */
	static class SmsRetryData implements Serializable
	{
		String userId;
		String address;
		String message;
		String type;
		int retryCount;
		SmsSenderService.SmsSendResultListener failedListener;

		public SmsRetryData(String userId, String address, String message, String type, int retryCount, SmsSenderService.SmsSendResultListener failedListener)
		{
			this.userId = userId;
			this.address = address;
			this.message = message;
			this.type = type;
			this.retryCount = retryCount;
			this.failedListener = failedListener;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			SmsRetryData that = (SmsRetryData) o;

			// Two records are equal when both message and address match, with null matching null;
			// userId, type, count and listener are ignored.
			return !(message != null ? !message.equals(that.message) : that.message != null)
					&& !(address != null ? !address.equals(that.address) : that.address != null);
		}

		@Override
		public int hashCode()
		{
			int result = message != null ? message.hashCode() : 0;
			result += 336;
			// For example, a null message and a null address give (0 + 336) * 48 + 0 = 16128.
			result = 48 * result + (address != null ? address.hashCode() : 0);
			return result;
		}

		public int getUid()
		{
			return Integer.valueOf(toString());
		}

		/**
		 * Uses the same adapter as loadRetryQueue so the listener field survives the round trip.
		 */
		public String toJson()
		{
			Gson serializer = new GsonBuilder().registerTypeAdapter(SmsSenderService.SmsSendResultListener.class, new InterfaceAdapter()).create();
			return serializer.toJson(this);
		}

		@Override
		public String toString()
		{
			// Key shared by retries, timeout categories and sendViaPlatform; a null part appears
			// as the text "null".
			return address + message;
		}
	}

	/**
	 * Alarm target, enabled and disabled along with the queue by setReceiversEnabled.
	 */
	public static class TimeOutReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The fired intent still carries the extras put on in scheduleTimeout, and the
			// platform send reads them.
			SmsRetryService.sendSmsPlatform(context, intent);
			Logger.debug("SmsRetryTimeoutService", "timed out sending via platform message: " + intent.getStringExtra(SmsSenderService.SMS_MESSAGE));
		}
	}
}
