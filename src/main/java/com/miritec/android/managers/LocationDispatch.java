/*
 * Acts as a broadcast receiver that turns named location policies on and off for start and stop
 * actions. Each LOCATE_ACTION fix it receives is recorded, offered to every active policy and then
 * forwarded to a service. Which policies are active, stored locations, alarm times and error
 * counters all live in PolicyStore, and calls are often batched through a PolicyState that has to
 * be committed afterwards. After any policy change, scheduleLocationUpdates registers one
 * PendingIntent with the network provider, the GPS provider or both, depending on what the active
 * policies ask for. Per-policy alarms are kept as wall-clock times under "ALARM_NOTIFY-" keys, and
 * only the earliest of them is armed through LocationAlarmManager.
 */
package com.miritec.android.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.miritec.android.location.CellLocationManager;
import com.miritec.android.location.FallbackTracker;
import com.miritec.android.location.LocationAlarmManager;
import com.miritec.android.location.LocationCache;
import com.miritec.android.location.LocationPolicy;
import com.miritec.android.location.PolicyFactory;
import com.miritec.android.location.PolicyState;
import com.miritec.android.location.PolicyStore;
import com.miritec.android.location.WifiConnectionReceiver;
import com.miritec.android.utils.Logger;

import java.util.List;

import org.acra.ACRA;

public class LocationDispatch extends BroadcastReceiver {
	/**
	 * Shared by every call in the process. It is created lazily the first time network requests
	 * are made with three or more errors in a row, and it is stopped at the start of each
	 * scheduleLocationUpdates.
	 */
	private static FallbackTracker fallbackTracker;
	static String TAG = "LocationDispatch";

	/**
	 * Packs a status word. 0x02000000 means there is no location and 0x01000000 means there is
	 * one. Bit 1 means the network provider is off, bit 4 means GPS is off, and bit 2 means Wi-Fi
	 * is off. Example: with a null location and only GPS off, the result is 0x02000004.
	 */
	public static int getProviderFlags(Context context, Location location) {
		int flags = 0;

		if (location == null) {
			flags |= 0x02000000;
		} else {
			flags |= 0x01000000;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			flags |= 1;

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			flags |= 4;

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// If there is no Wi-Fi service, bit 2 stays clear.
		if (wifi != null && !wifi.isWifiEnabled())
			flags |= 2;

		return flags;
	}	

	/**
	 * Changes the given Location in place and returns the same object; null passes through
	 * unchanged. Only GPS fixes are touched: a GPS fix stamped 5000 ms ahead gets the current
	 * time.
	 */
	private static Location fixFutureGpsTime(Location location) {
		if (location != null) {
			long mTime = location.getTime(); 
			long mServerTime = System.currentTimeMillis();

			// a GPS fix stamped in the future is clamped to the current time
			if ("gps".equals(location.getProvider()) && (mTime > mServerTime)) {
				Logger.warn(TAG, "fixFutureGPSTime: mTime in future by " + (mTime - mServerTime) + "ms");
				location.setTime(mServerTime);
			}
		}
		return location;
	}

	/**
	 * Tries three sources in order: the cache's current location, then the location saved in
	 * PolicyStore, then the best last-known provider fix. The result can still be null.
	 */
	public static Location getBestLocation(Context context) {
		// is current location cached?
		LocationCache locCache = LocationCache.obtain(context, null);
		if (locCache != null && locCache.location != null) {
			// return cached location
			return locCache.location;
		}

		// no current location in cache
		Location loc = PolicyStore.getLocation(context, null);
		if (loc == null) {
			// nothing cached, find most recent location
			loc = findMostRecentLocation(context);
		}

		return loc;
	}

	public static Location getLastKnownLocation(Context context) {
		return findMostRecentLocation(context);
	}



	/**
	 * Ranks the providers' last-known fixes in two tiers. Fixes newer than the cutoff compete on
	 * accuracy, and the smaller value wins. Older fixes count only while no recent fix has been
	 * picked, and among those the newest wins. Example: network at 1 min old with 30 m and GPS at
	 * 2 min old with 10 m gives GPS. Two fixes both 10 min old give the newer one. A fix stamped
	 * exactly at the cutoff matches neither branch.
	 */
	private static Location findMostRecentLocation(Context context) {
		Location best = null;
		long mostRecent = Long.MIN_VALUE;

		// locations newer than four minutes are ranked by accuracy
		long cutoff = System.currentTimeMillis() - (1000 * 60 * 4);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		float accuracy = Float.MAX_VALUE;
		for (final String provider : locationManager.getAllProviders()) {
			Location location = fixFutureGpsTime(locationManager.getLastKnownLocation(provider));

			if (location != null) {
				float newAccuracy = location.getAccuracy();
				long jwTime = location.getTime();
				// A recent fix without accuracy reports 0 here, so it beats every other recent
				// fix.
				if (jwTime > cutoff && newAccuracy < accuracy) {
					best = location;
					mostRecent = jwTime;
					accuracy = newAccuracy;
				} else if (jwTime < cutoff && accuracy == Float.MAX_VALUE
						&& jwTime > mostRecent) {
					best = location;
					mostRecent = jwTime;
				}
			}
		}
		return best;
	}

	/**
	 * Does nothing if the policy is already active or the factory has no policy of that name. The
	 * policy is marked active in the state before scheduling, so scheduleLocationUpdates counts it
	 * when choosing which providers to request. The state is committed only after that.
	 */
	private static void startPolicy(Context context, String name) {
		if (PolicyStore.isActive(context, name, null))
			return;

		LocationPolicy policy = PolicyFactory.getPolicy(context, name);
		if (policy == null)
			return;

		Logger.info(TAG, "start policy: "+name);

		policy.start(context);

		PolicyState state = new PolicyState(context);
		PolicyStore.setActive(context, name, state);
		scheduleLocationUpdates(context, state);
		state.commit(context);
	}

	/**
	 * The policy is marked inactive before rescheduling, so its providers are dropped from the new
	 * requests unless another active policy still needs them.
	 */
	private static void stopPolicy(Context context, String name) {
		if (!PolicyStore.isActive(context, name, null))
			return;

		LocationPolicy policy = PolicyFactory.getPolicy(context, name);
		if (policy == null)
			return;

		Logger.info(TAG, "stop policy: "+name);

		PolicyStore.setInactive(context, name, null);
		policy.stop(context);

		PolicyState state = new PolicyState(context);
		scheduleLocationUpdates(context, state);
		state.commit(context);
	}

	/**
	 * The cell listener and the Wi-Fi receiver are registered on every call, even when the
	 * movement policy is already running.
	 */
	public static void startBackground(Context context) {
		CellLocationManager.startListening(context);
		WifiConnectionReceiver.register(context);
		if (!PolicyStore.isActive(context, "movement", null)) {
			startPolicy(context, "movement");
		}
		String periodicPolicy = PolicyFactory.PERIODIC_POLICY;
		if (!PolicyStore.isActive(context, periodicPolicy, null)) {
			startPolicy(context, periodicPolicy);
		}
	}

	public static void startForeground(Context context) {
		LocationCache.startForeground();
		startPolicy(context, "foreground");
	}

	public static void requestUpdate(Context context) {
		startPolicy(context, "update");
	}

	public static void stopForeground(Context context) {
		stopPolicy(context, "foreground");
		LocationCache.stopForeground(context);
	}

	/**
	 * The listeners are unregistered only while movement is active, so a second stop call does not
	 * unregister them again.
	 */
	public static void stopBackground(Context context) {
		if (PolicyStore.isActive(context, "movement", null)) {
			CellLocationManager.stopListening(context);
			WifiConnectionReceiver.unregister(context);
			stopPolicy(context, "movement");
		}
		String periodicPolicy = PolicyFactory.PERIODIC_POLICY;
		if (PolicyStore.isActive(context, periodicPolicy, null)) {
			stopPolicy(context, periodicPolicy);
		}
	}

	/**
	 * This method checks if the locations are equal enough:
	 * the same instance, or the same latitude, longitude and accuracy.
	 */
	public static boolean isSameLocation(Location lastAvgLocation, Location avgLocation) {
		// Compares coordinates and accuracy by exact float equality. If either argument is null
		// the result is false.
		return lastAvgLocation != null && avgLocation != null && (lastAvgLocation == avgLocation	||
			(lastAvgLocation.getLatitude() 	== avgLocation.getLatitude() 	&&
			 lastAvgLocation.getLongitude() ==  avgLocation.getLongitude() 	&&
			 lastAvgLocation.getAccuracy()  ==  avgLocation.getAccuracy()));
	}

	/**
	 * Both arguments must be non-null. Example: at 40 m apart with accuracies of 50 m and 30 m,
	 * the thresholds are 37.5 and 22.5. 40 exceeds both, so the move is significant.
	 */
	public static boolean isDistanceSignificant(Location a, Location b) {
		// distance is significant if it exceeds 75% of the accuracy of both locations
		float distance = a.distanceTo(b);
        return  (distance > (0.75 * a.getAccuracy()) )
        		&&
        		(distance > (0.75 * b.getAccuracy()));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "Action: " + intent.getAction());
		String action = intent.getAction();
		// LOCATION UPDATED
		if (action.endsWith(".location.LOCATE_ACTION")) {

			Location location = intent.getParcelableExtra("location");
			if (location != null) {
				location = fixFutureGpsTime(location);	

				// Run for every fix, throttled or not, so a network fix always resets the error
				// counter.
				handleLocationResult(context, location, false, null);

				// get the current location from the cache
				LocationCache locCache = LocationCache.obtain(context, location);

				// avoid reprocessing the policies when many locations arrive in a short time
				long now = SystemClock.elapsedRealtime();
				// Policies are run at most once every 15 seconds of elapsed realtime. A fix 10 s
				// after the last run skips them and one 16 s after runs them; without a cache,
				// every fix runs them. The forward to the service below happens in both cases.
				if (locCache == null || ((now - locCache.lastProcessedTime) > 15000)) {
					// go to storage to get the last location
					Location previousLocation = PolicyStore.storeLocation(context, location, null);

					// remember when the policies were last processed
					if (locCache != null) 
						locCache.lastProcessedTime = now;

					// stop each policy that rejects the new location
					for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, null)) {
						LocationPolicy policy = PolicyFactory.getPolicy(context, policyName);
						// A policy that returns false is stopped and marked inactive. Providers
						// are then rescheduled and committed right away for that policy alone.
						if (policy != null && policy.onLocation(context, location,
								previousLocation) == false) {
							policy.stop(context);
							PolicyState state = new PolicyState(context);
							PolicyStore.setInactive(context, policyName, state);
							scheduleLocationUpdates(context, state);
							state.commit(context);
						}
					}

				}

				Intent intent2 = new Intent(context.getPackageName()
						+ ".service.LOCATION_UPDATE");
				// The location extra is attached only when a cache exists; otherwise the service
				// gets the action without it.
				if (locCache != null)
					intent2.putExtra("location", location);
				startServiceWithWakeLock(context, intent2);

			}

		} else if (action.endsWith(".location.START_BACKGROUND")) {

			startBackground(context.getApplicationContext());

		} else if (action.endsWith(".location.STOP_BACKGROUND")) {

			stopBackground(context.getApplicationContext());

		} else if (action.endsWith(".location.START_FOREGROUND")) {

			startForeground(context.getApplicationContext());

		} else if (action.endsWith(".location.STOP_FOREGROUND")) {

			stopForeground(context.getApplicationContext());

		}

	}

	/**
	 * The partial wake lock releases itself after 2500 ms, which keeps the CPU awake long enough
	 * for startService to be delivered.
	 */
	private static void startServiceWithWakeLock(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl1 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wl1.acquire(2500);

		context.startService(intent);
	}

	/**
	 * Reads the location and the count through one state and commits it before sending. Nothing is
	 * sent without a location. The caller's bundle is changed by adding "lcount", and only when
	 * the bundle is not null.
	 */
	public static void sendUpdate(Context context, Bundle data) {
		PolicyState state = new PolicyState(context);

		// figure out which location to send
		Location avgLocation = PolicyStore.getLocation(context, state);

		// determine current location counter
		int locCount = PolicyStore.getLocationCount(context, state);

		state.commit(context);

		if (avgLocation != null) {
			Intent intent = new Intent(context.getPackageName()
					+ ".service.SEND_UPDATE");
			intent.putExtra("save_location", avgLocation);
			if (data != null) {
				data.putString("lcount", Integer.toString(locCount));
				intent.putExtra("save_location_data", data);
			}
			startServiceWithWakeLock(context, intent);
		}
	}

	public static void scheduleLocationUpdates(Context context,
			PolicyState state) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// The same request code and action return the same PendingIntent each time. Removing its
		// updates first means the new requests reflect only the policies active now.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context,
				0,
				new Intent(context.getPackageName() + ".location.LOCATE_ACTION"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		locationManager.removeUpdates(pendingIntent);

		if (fallbackTracker != null)
			fallbackTracker.stop(context);

		int consecErrorCount = PolicyStore.getInt(context, "location-dispatch-loc-err-cnt", 0,state);
		boolean hasNetwork = false;
		boolean hasGps = false;

		for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, state)) {
			LocationPolicy policy = PolicyFactory.getPolicy(context, policyName);
			if (policy == null) {
				continue;
			}

			// Each provider is requested at most once however many policies use it, with a 1000 ms
			// minimum interval and no minimum distance.
			if (!hasNetwork && policy.usesNetwork(context, state)) {
				Logger.info(TAG, "enabling network location");
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0,
						pendingIntent);
				if (consecErrorCount >= 3) {
					if (fallbackTracker == null) {
						fallbackTracker = new FallbackTracker(context);
					}
					fallbackTracker.start();
				}
				hasNetwork = true;
			}

			if (hasGps == false && policy.usesGps(context, state)) {
				Logger.info(TAG, "enabling gps location");
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 0, pendingIntent);
				hasGps = true;
			}

		}

		// With no fix, this updates the network error count and, if the network was just
		// requested, records the time it was enabled.
		handleLocationResult(context, null, hasNetwork, state);

		// If no policy wants a provider, the broadcast intent is cancelled altogether.
		if (hasNetwork == false && hasGps == false) {
			pendingIntent.cancel();
		}

		// The failure service is started only when some provider was requested but both providers
		// are disabled.
		if ((hasNetwork || hasGps)
				&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				) {
			// updates were requested but both providers are disabled
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl1 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L360-Loc-failed1");
			wl1.acquire(2500);

			context.startService(new Intent(context.getPackageName() + ".service.LOCATION_FAILED"));
		}
	}

	public static void refreshPolicies(Context context) {
		for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, null)) {
			LocationPolicy policy = PolicyFactory.getPolicy(context, policyName);
			if (policy != null) {
				policy.refresh(context);
			}
		}
	}

	/**
	 * Fires every policy alarm that is due and re-arms the nearest one still pending. Example:
	 * with the current time at 1000 and alarms at 900 and 61000, the first fires and delta becomes
	 * 60000, so the alarm is set 60 s of elapsed realtime from now.
	 */
	public static void checkAlarms(Context context) {
		long current = System.currentTimeMillis();
		PolicyState state = new PolicyState(context);
		long delta = Long.MAX_VALUE;

		for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, state)) {
			if (state == null)
				state = new PolicyState(context);

			String name = "ALARM_NOTIFY-" + policyName;
			long alarm = PolicyStore.getLong(context, name, Long.MAX_VALUE,state);
			if (alarm <= current) {
				PolicyStore.remove(context, name, state);

				LocationPolicy policy = PolicyFactory.getPolicy(context, policyName);
				if (policy != null) {
					// The removal is committed before onAlarm runs, and a fresh state is made for
					// the next policy.
					state.commit(context);
					state = null;
					policy.onAlarm(context);
				}

			} else if (alarm - current < delta) {
				delta = (alarm - current);
			}
		}

		if (delta < Long.MAX_VALUE) {
			// The wall-clock gap is added to elapsedRealtime, because the alarm runs on the
			// elapsed-realtime clock.
			LocationAlarmManager.setAlarm(context,
					SystemClock.elapsedRealtime() + delta);
		}
	}

	/**
	 * Stores the due time as wall-clock time but arms the elapsed-realtime alarm only when no
	 * active policy has an earlier one. A policy alarm equal to the new time does not block it, so
	 * the tag's own entry never does.
	 */
	public static void scheduleAlarm(Context context, String tag,
			long millisToAlarm, PolicyState state) {
		long when = System.currentTimeMillis() + millisToAlarm;
		long elapsed = SystemClock.elapsedRealtime() + millisToAlarm;

		PolicyStore.putLong(context, "ALARM_NOTIFY-" + tag, when, state);

		// 0nly register elapsed time if the alarm is the earliest
		boolean scheduleElapsed = true;
		for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, state)) {
			long alarm = PolicyStore.getLong(context, "ALARM_NOTIFY-" + policyName,Long.MAX_VALUE, state);
			if (alarm < when) {
				scheduleElapsed = false;
			}
		}

		if (scheduleElapsed) {
			LocationAlarmManager.setAlarm(context, elapsed);
		}

	}

	/**
	 * Finds the earliest and second-earliest alarms among active policies, then removes the tag's
	 * alarm. The system alarm is touched only if the removed alarm was the earliest, in which case
	 * it is re-armed at the second one. Example: with alarms due in 100 ms and 200 ms, cancelling
	 * the first re-arms for about 200 ms.
	 */
	public static void cancelAlarm(Context context, String tag,
			PolicyState state) {

		long target = PolicyStore.getLong(context, "ALARM_NOTIFY-" + tag, Long.MAX_VALUE, state);
		if (target != Long.MAX_VALUE) {
			long earliest = Long.MAX_VALUE;
			long second = Long.MAX_VALUE; 
			for (String policyName : (List<String>) PolicyStore.getActivePolicies(context, state)) {
				long t2 = PolicyStore.getLong(context, "ALARM_NOTIFY-" + policyName, Long.MAX_VALUE,state);
				if (t2 < earliest) {
					second = earliest;
					earliest = t2;
				} else if (t2 < second) {
					second = t2;
				}
			}

			PolicyStore.remove(context, "ALARM_NOTIFY-" + tag, state);

			// only hit the AlarmManager if there was some chance we were registered w him
			if (earliest == target) {
				LocationAlarmManager.cancelAlarm(context);
				if (second < Long.MAX_VALUE) {
					LocationAlarmManager.setAlarm(context,
							SystemClock.elapsedRealtime() + (second - System.currentTimeMillis()));
				}
			}
		}
	}

	/**
	 * With FLAG_NO_CREATE, getBroadcast returns null when no such intent exists. Only intents
	 * already registered are removed from location updates, cancelled in AlarmManager and
	 * cancelled themselves.
	 */
	public static void cancelPendingIntents(Context context) {
		String[] actions = new String[] {
				"com.miritec.location.LOCATION_PASSIVE_UPDATE",
				"com.miritec.location.LOCATION_NETWORK_UPDATE",
				"com.miritec.location.LOCATION_GPS_UPDATE",
				"com.miritec.location.PROVIDER_CHECK_NET",
				"com.miritec.location.PROVIDER_CHECK_GPS" };
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		for (String action : actions) {
			Intent intent = new Intent(action);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				locManager.removeUpdates(pendingIntent);
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
		}
	}

	/**
	 * Works in two modes. With a fix, a network fix clears the error counter and records its time.
	 * With null, while the network provider is on and connected, the counter grows when the last
	 * network enable time is more than 90 s after the last network fix. Example: enabled at T with
	 * the last fix at T minus 100 s adds one. Until an enable time is stored, the Long.MAX_VALUE
	 * default makes the gap huge, so the counter grows.
	 */
	private static void handleLocationResult(Context context, Location finalLocation, boolean networkEnabled, PolicyState state) {
		if (finalLocation != null) {
			if (LocationManager.NETWORK_PROVIDER.equals(finalLocation.getProvider())) {
				PolicyStore.putInt(context, "location-dispatch-loc-err-cnt", 0, state);
				PolicyStore.putLong(context, "location-dispatch-last-net-loc", finalLocation.getTime(), state);
			}

		} else {
			LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			// if the network provider is enabled and connected, check that we've got some valid data
			if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && networkInfo != null && networkInfo.isConnected()) {
				int errCount = PolicyStore.getInt(context, "location-dispatch-loc-err-cnt", 0, null);
				long lastEnabledTimeNetwork = PolicyStore.getLong(context, "location-dispatch-last-net-en", Long.MAX_VALUE, state);
				long lastTimeFromNetwork = PolicyStore.getLong(context, "location-dispatch-last-net-loc", 0L, state);
				boolean shouldIncrement = ((lastEnabledTimeNetwork - lastTimeFromNetwork) > (90 * 1000));
				if (shouldIncrement) {
					PolicyStore.putInt(context, "location-dispatch-loc-err-cnt", ++errCount, null);
				}
				// Tested with equality, so the silent report fires once as the count passes
				// through 3, not on later increments.
				if (errCount == 3) {
					ACRA.getErrorReporter().handleSilentException(
							new RuntimeException("location error state"));
					Logger.warn(TAG, "locate error state");
				}
			}

			if (networkEnabled) {
				// Written after the check, so each check compares against the enable time from the
				// previous scheduling.
				PolicyStore.putLong(context, "location-dispatch-last-net-en", System.currentTimeMillis(), state);
			}
		}

	}

	/**
	 * Reads the sticky battery broadcast with a null receiver, so nothing stays registered. Level
	 * over scale gives a percentage: 45 of 50 is 90. Charging or full reports 100 whatever the
	 * level.
	 */
	public static float getBatteryLevel(Context context){
		int level = -1, scale = -1, status = -1;

		Intent intent = null;
		Context cApplication = context.getApplicationContext();
		//Intent received with no receiver so it doesn't have to re-register
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		intent = cApplication.registerReceiver(null, ifilter);

		status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		float result =  (level/(float)scale)*100.0f;
		if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) { 
			// device charging
			result = 100.0f;
		} else if (result < 10.0f) {
			//device not charging and below 10
			Logger.log(TAG,"getBatteryLevelOrCharging: detected low level of " + result +"%"	, true);
		}

		return result;
	}


}
