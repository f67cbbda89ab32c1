/*
 * Locates circle members on demand and reports each outcome back through a handler created with
 * the service. requestLocation queues a request, and onStartCommand drops a member already listed
 * in the shared locatingMemberIds. Otherwise it records the member and shows an ongoing "locating"
 * notification before the intent reaches onHandleIntent. onHandleIntent finds the circle, then
 * either sends a start signal and polls member history, or posts a location request and polls its
 * status. Push results from startLocatingPush wake a waiting poll through pollLock and can mark a
 * member failed. Every finished request posts a PollResultTask that clears the member's state,
 * shows a result notification and broadcasts the outcome.
 */
package com.miritec.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.belroria.android.c.R;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.CoreIntentService;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.NotificationCanceller;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NotificationBuilder;
import com.miritec.utils360.error.ErrorReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class InstantLocationService extends CoreIntentService
{
	private final static String TAG = "InstantLocationService";

	/**
	 * Shared by all instances: ids of members whose request is in flight, added in onStartCommand
	 * and removed by PollResultTask, compared ignoring case; 3 is only the starting capacity.
	 */
	static volatile List<String> locatingMemberIds = new ArrayList<>(3);
	/**
	 * Outcome of the current poll, reset to false when a poll starts and set on any failure; it
	 * also ends both do-while loops and makes updateNotification cancel the ongoing notification.
	 */
	private boolean pollingFailed;
	/**
	 * Limit for a "P" (pending) status in pollLocationRequest: 10 000 ms from pollStart.
	 */
	private long pollTimeoutMs = 10 * 1000;
	/**
	 * Created with the service, so it posts to that thread's looper; every PollResultTask goes
	 * through it, which keeps the notification list and locatingMemberIds changes off the polling
	 * thread.
	 */
	final Handler mainHandler = new Handler();

	// wait or notify
	private final Object pollLock = new Object();
	/**
	 * Members reported failed by a push; written from onStartCommand and consumed by the poll
	 * loop, which is why the list is synchronized.
	 */
	private final List<String> failedMemberIds = Collections.synchronizedList(new ArrayList(1));
	// list of pairs - first is the first name, second is ID
	private final List<Pair<String, String>> notificationMembers = new ArrayList(2);

	public InstantLocationService()
	{
		super("instant_location_service");
	}

	/**
	 * Case-insensitive linear scan, so a stored "ab12" matches a query "AB12"; a null or empty id
	 * is never locating.
	 */
	public static boolean isMemberLocating(String memberId)
	{
		DensityUtils.checkState();

		if (TextUtils.isEmpty(memberId)) // assert
		{
		}

		if (TextUtils.isEmpty(memberId))
		{
			return false;
		}

		for (String id : locatingMemberIds)
		{
			if (id.equalsIgnoreCase(memberId))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every entry that matches ignoring case, not just the first; a null or empty id
	 * leaves the list unchanged.
	 */
	private static void removeLocatingMember(String memberId)
	{
		DensityUtils.checkState();

		if (TextUtils.isEmpty(memberId)) // assert
		{
		}

		if (!TextUtils.isEmpty(memberId))
		{
			Iterator<String> iterator = locatingMemberIds.iterator();
			while (iterator.hasNext())
			{
				if (iterator.next().equalsIgnoreCase(memberId))
				{
					iterator.remove();
				}
			}
		}
	}

	// Public static methods
	public static void startLocatingPush(Context context, String memberId, boolean locatingFailed)
	{
		// The locating-failed extra marks the intent as a push result, so onStartCommand only
		// records it and wakes a waiting poll and never queues it; a null context or empty id
		// sends nothing.
		if (context == null || TextUtils.isEmpty(memberId))
		{
			return;
		}

		Logger.debug(TAG, "location push update - locating:" + memberId + " locatingFailed:" + locatingFailed);

		Intent intent = new Intent(context, InstantLocationService.class);
		intent.putExtra("com.miritec.android.core.services.EXTRA_MEMBER_ID", memberId);
		intent.putExtra("com.miritec.android.core.services.EXTRA_LOCATING_FAILED", locatingFailed);

		context.startService(intent);
	}

	/**
	 * circleId may be null or empty; onHandleIntent then takes the first circle that contains the
	 * member.
	 */
	public static void requestLocation(Context context, String memberId, String circleId)
	{
		if (context == null || TextUtils.isEmpty(memberId))
		{
			return;
		}

		Logger.debug(TAG, "getLocation - get location request:" + memberId);

		Intent intent = new Intent(context, InstantLocationService.class);
		intent.putExtra("com.miritec.android.core.services.EXTRA_GET_LOCATION", true);
		intent.putExtra("com.miritec.android.core.services.EXTRA_MEMBER_ID", memberId);
		intent.putExtra("com.miritec.android.core.services.EXTRA_CIRCLE_ID", circleId);

		context.startService(intent);
	}

	// CoreIntentService override methods

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Decides before queuing whether this intent reaches onHandleIntent: dropped requests and
		// push results are passed to super as null, and onHandleIntent returns at once on null.
		int result;

		String memberId = intent.getStringExtra("com.miritec.android.core.services.EXTRA_MEMBER_ID");
		// A request for a member already in locatingMemberIds is dropped, so a member is never
		// queued twice; a push result for that member goes on to the poll below.
		if (TextUtils.isEmpty(memberId) || (isMemberLocating(memberId)
				&& !intent.hasExtra("com.miritec.android.core.services.EXTRA_LOCATING_FAILED")))
		{
			// do nothing
			Logger.debug(TAG, "onStartCommand - duplicate userId:" + memberId);
			result = super.onStartCommand(null, flags, startId);
		}
		else
		{
			// The failed id is added before notifyAll, so a poll woken from its wait finds it on
			// its next failedMemberIds check; a success report only wakes the poll early.
			if (intent.hasExtra("com.miritec.android.core.services.EXTRA_LOCATING_FAILED"))
			{
				boolean failed = intent.getBooleanExtra("com.miritec.android.core.services.EXTRA_LOCATING_FAILED", false);
				if (failed)
				{
					failedMemberIds.add(memberId);
					Logger.debug(TAG, "onStartCommand - Locating push - failed to locate - userid:" + memberId);
				}
				else
				{
					Logger.debug(TAG, "onStartCommand - Locating push - succeeded in locating - userid:" + memberId);
				}

				synchronized (pollLock)
				{
					pollLock.notifyAll();
				}

				result = super.onStartCommand(null, flags, startId);
			}
			else
			{
				// Recording the member here, before queuing, makes any repeat request for it be
				// dropped above until PollResultTask removes it; the ongoing notification shows
				// immediately, not when the work starts.
				locatingMemberIds.add(memberId);
				addToNotifications(memberId);
				result = super.onStartCommand(intent, flags, startId);
			}
		}
		return result;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String memberId = intent.getStringExtra("com.miritec.android.core.services.EXTRA_MEMBER_ID");
		if (TextUtils.isEmpty(memberId))
		{
			return;
		}

		String circleId = intent.getStringExtra("com.miritec.android.core.services.EXTRA_CIRCLE_ID");

		// if circleId is empty, look it up from the circles list
		if (TextUtils.isEmpty(circleId))
		{
			// The first circle that holds the member wins; if none does, circleId stays empty and
			// the request ends as a failure below.
			for (Circle circle : CircleManager.getInstance(this).getCircles())
			{
				if (circle.hasFamilyMember(memberId))
				{
					circleId = circle.getId();
					break;
				}
			}
		}

		if (intent.hasExtra("com.miritec.android.core.services.EXTRA_GET_LOCATION") && !TextUtils.isEmpty(circleId))
		{
			// The feature flag chooses history polling after a start signal; otherwise the
			// request/status poll is used.
			if (Features.isEnabledForAnyCircle(this, "refreshLocationFromSRT"))
			{
				this.refreshMemberLocation(memberId, circleId);
			}
			else // fallback to old scheme
			{
				this.pollLocationRequest(memberId, circleId);
			}
		}
		else if (intent.hasExtra("com.miritec.android.core.services.EXTRA_GET_LOCATION"))
		{
			// Without a circle no server request can be made, so the failure result is posted at
			// once.
			this.mainHandler.post(new PollResultTask(memberId, circleId, null, false));
		}
	}

	/**
	 * Sends a start signal, then polls member history until the member's newest location ends
	 * after pollStart or 10 s pass, pausing up to 1.5 s between passes. A newer location is
	 * written to the member, circle, stored member and map marker.
	 */
	private void refreshMemberLocation(String requestedMemberId, String requestedCircleId)
	{
		// asserts
		if (TextUtils.isEmpty(requestedMemberId))
		{
		}
		if (TextUtils.isEmpty(requestedCircleId))
		{
		}
		// asserts done

		Logger.debug(TAG, "Refreshing member location. memberId=" + requestedMemberId);

		// A missing circle, member or member location ends with a failure result and no server
		// calls.
		Circle circle = CircleManager.getInstance(this).getCircle(requestedCircleId);
		if (circle == null)
		{
			Logger.warn(TAG, "Refreshing member location failed to retrieve circle from CirclesManager");
			this.mainHandler.post(new PollResultTask(requestedMemberId, requestedCircleId, null, false));
			return;
		}

		FamilyMember member = circle.getFamilyMember(requestedMemberId);
		if (member == null || member.location == null)
		{
			Logger.warn(TAG, "Refreshing member location failed to retrieve member from circle");
			this.mainHandler.post(new PollResultTask(requestedMemberId, requestedCircleId, null, false));
			return;
		}
		long pollStart = System.currentTimeMillis();
		this.pollingFailed = false;

		// Send the SmartRealTime signal to the requestee
		Response<Void> response = null;
		// A thrown or unsuccessful start request is only reported or logged; polling runs either
		// way.
		try
		{
			Logger.debug(TAG, "Send SRT signal to requestee");
			response = Life360Platform.getInterface(this).postStartSmartRealTime(requestedCircleId).execute();
		}
		catch (IOException ioe)
		{
			ErrorReporter.report(ioe);
		}
		if (response != null && !response.isSuccessful())
		{
			Logger.debug(TAG, "Error response: failed to send an SRT signal to requestee. Continue polling location as normal, regardless");
		}

		do
		{
			try
			{
				long now = System.currentTimeMillis();
				long refreshTimeMs = now - pollStart;
				Logger.debug(TAG, "Polling at t=" + refreshTimeMs + "ms");
				// Checked before each request, so a request begun at 9 800 ms may finish later;
				// the next pass then breaks with failure.
				if (refreshTimeMs > 10000)
				{
					Logger.debug(TAG, "Timed out");
					this.pollingFailed = true;
					break;
				}

				// History starts at pollStart in whole seconds: 12 345 ms becomes 12.
				Response<ResponseBody> historyResponse = Life360Platform.getInterface(this).getMembersHistory(requestedCircleId, (pollStart / 1000L)).execute();
				if (!historyResponse.isSuccessful())
				{
					Logger.warn(TAG, "Error response: failed to get member history.");
					this.pollingFailed = true;
				}
				else
				{
					String reqStr = historyResponse.body().string();
					JSONObject historyJob = new JSONObject(reqStr);
					JSONArray locations = historyJob.getJSONArray("locations");

					// Only the first entry of the requested member's array is examined below.
					HashMap<String, JSONArray> memberLocationsMap = DensityUtils.parseMapMarkers(locations);
					if (memberLocationsMap.containsKey(requestedMemberId))
					{
						JSONArray theArray = memberLocationsMap.get(requestedMemberId);
						JSONObject memberLocation = theArray.getJSONObject(0);
						// The parsed value is scaled by 1000 into milliseconds: 1 500 becomes 1
						// 500 000 ms.
						long srtTimestamp = DensityUtils.parseTimestamp(memberLocation.getString("endTimestamp")) * 1000;// in milliseconds
						// A positive delta means the location ends after the refresh began:
						// pollStart 1 000 000 ms and a timestamp of 1 003 000 ms give 3 000 ms and
						// are accepted; zero or less keeps polling.
						long deltaSinceLastLocation = srtTimestamp - pollStart;
						Logger.debug(TAG, "Current time delta between pressing the Refresh button and the SRT location timestamp is =" + deltaSinceLastLocation + "ms");
						// check if this time is after
						if (deltaSinceLastLocation > 0)
						{
							// The stored timestamp is replaced with the millisecond value computed
							// above; the member is then updated in the circle, saved, drawn with a
							// colour chosen by the admin flag, and the circle saved.
							MapLocation location = Life360Platform.getGson().fromJson(memberLocation.toString(), MapLocation.class);
							location.setTimestamp(srtTimestamp);

							member.location = location;
							member.circleId = requestedCircleId;
							circle.updateFamilyMember(member);
							ApiProvider.getInstance(this).saveMember(member);
							// Update the map by showing the location update pulse
							DensityUtils.updateMapMarker(this, member, ColorResolver.resolve(
									this,
									Features.isEnabledForActiveCircle(this, "realTimeLocationAdmin") ? R.color.main_blueberry_500
											: R.color.location_update_pulse));

							CircleManager.getInstance(this).saveCircle(circle);
							break;
						}
						{
							// Reached only while the location is still old; waits up to 1.5 s, and
							// a push result's notifyAll ends the wait early so the next request
							// goes out sooner. An interrupt is reported and polling continues.
							synchronized (pollLock)
							{
								try
								{
									pollLock.wait(1500);
								}
								catch (InterruptedException ie)
								{
									ErrorReporter.report(ie);
								}
							}
						}
					}
					else
					{
						// A member absent from the history ends the loop as a failure rather than
						// waiting.
						Logger.warn(TAG, "Could not find member in the history records");
						this.pollingFailed = true;
					}
				}
			}
			catch (IOException ioe)
			{
				// An I/O or parse error ends the loop and cancels the ongoing notification, id
				// 90901, which updateNotification also uses.
				Logger.warn(TAG, "PollingLoop - IOException");
				this.pollingFailed = true;
				NotificationCanceller.cancel(this, 90901);
			}
			catch (JSONException je)
			{
				Logger.warn(TAG, "PollingLoop - JSONException");
				this.pollingFailed = true;
				NotificationCanceller.cancel(this, 90901);
			}
		}
		while (this.pollingFailed == false);

		// Latency is tracked only on success, in seconds: 2 350 ms is sent as 2.35.
		if (!this.pollingFailed)
		{
			long pollEnd = System.currentTimeMillis();
			long pollLatency = pollEnd - pollStart;
			double polledLatencySec = ((double) pollLatency) / 1000.0; // in seconds
			Logger.debug(TAG, "Successfully retrieved location with latency of = " + polledLatencySec + "s");
			Analytics.track("update-location-result-client", "latency", polledLatencySec);
		}

		// post result on main thread
		this.mainHandler.post(new InstantLocationService.PollResultTask(requestedMemberId, requestedCircleId, null, !this.pollingFailed));
	}

	/**
	 * Posts a location request and polls its status until "A", "E", an unknown status, a timeout
	 * or a push failure. It then blocks on refreshing all circles before posting the result, so
	 * listeners run after that refresh.
	 */
	private void pollLocationRequest(String requestedMemberId, String requestedCircleId)
	{
		// some asserts!
		DensityUtils.checkState();
		if (TextUtils.isEmpty(requestedMemberId))
		{
		}
		if (TextUtils.isEmpty(requestedCircleId))
		{
		}

		// An empty member or circle id is answered as a failure without any server call.
		if (TextUtils.isEmpty(requestedMemberId) || TextUtils.isEmpty(requestedCircleId))
		{
			this.mainHandler.post(new PollResultTask(requestedMemberId, requestedCircleId, null, false));
			return;
		}

		long pollStart = System.currentTimeMillis();

		Logger.debug(TAG, "handleGetLocationIntent - locating:" + requestedMemberId);

		String requestId = postLocationRequest(requestedMemberId, requestedCircleId);

		// No request id means nothing to poll, so failure is posted at once.
		if (TextUtils.isEmpty(requestId))
		{
			this.mainHandler.post(new PollResultTask(requestedMemberId, requestedCircleId, null, false));
			return;
		}

		// The pause starts at 500 ms and grows 500 ms per waiting pass to a 10 000 ms cap: 500, 1
		// 000, … 10 000, 10 000.
		int timeInterval = 500;
		String groupId = null;
		this.pollingFailed = false;

		do
		{
			try
			{
				Response<ResponseBody> response = Life360Platform.getInterface(this).getMemberRequestStatus(requestId).execute();
				if (!response.isSuccessful())
				{
					this.pollingFailed = true;
				}
				else
				{
					String reqStr = response.body().string();
					JSONObject requestStatus = new JSONObject(reqStr);
					String locationState = requestStatus.optString("status");
					// The last groupId seen is kept and handed to PollResultTask as its event.
					if (requestStatus.has("groupId"))
						groupId = requestStatus.getString("groupId");

					// Status "A" ends the loop with success and "E" ends it with failure. "P"
					// keeps polling, and any other value also ends it with failure.
					if ("A".equalsIgnoreCase(locationState))
					{
						// SUCCESS!!!
						Logger.debug(TAG, "PollingLoop - LOCATION_STATUS_OK");
						break;
					}
					if ("E".equalsIgnoreCase(locationState))
					{
						Logger.debug(TAG, "PollingLoop - LOCATION_STATUS_ERROR");
						this.pollingFailed = true;
					}
					else if (!"P".equalsIgnoreCase(locationState))
					{
						Logger.debug(TAG, "PollingLoop - unknown status:" + locationState);
						this.pollingFailed = true;
					}
					else
					{
						Logger.debug(TAG, "PollingLoop - LOCATION_STATUS_PENDING" + " - time = " + ((System.currentTimeMillis() - pollStart) / 1000) + " seconds");
						// The flag only takes effect when the pass ends, so the wait and
						// failed-member check below still run. With both limits at 10 000 ms,
						// status requests repeat without pause for the first 10 s, then one pass
						// both times out and waits.
						if (System.currentTimeMillis() - pollStart > this.pollTimeoutMs)
						{
							this.pollingFailed = true;
						}
						// after the first 10 seconds, wait between polls
						if (System.currentTimeMillis() - pollStart > 10 * 1000)
						{
							synchronized (this.pollLock)
							{
								try
								{
									this.pollLock.wait(timeInterval);
								}
								catch (InterruptedException ie)
								{
								}
							}
							if (timeInterval < 10000)
							{
								timeInterval += 500;
							}
						}
						// Locking the list makes the check and remove one step against
						// onStartCommand; removing consumes the report so it cannot fail a later
						// request for the same member. It is checked only while status stays
						// pending.
						synchronized (this.failedMemberIds)
						{
							if (this.failedMemberIds.remove(requestedMemberId))
							{
								Logger.debug(TAG, "Found member but could not retrieve its location");
								this.pollingFailed = true;
							}
						}
					}
				}
			}
			catch (IOException ioe)
			{
				Logger.warn(TAG, "PollingLoop - IOException");
				this.pollingFailed = true;
				NotificationCanceller.cancel(this, 90901);
			}
			catch (JSONException je)
			{
				Logger.warn(TAG, "PollingLoop - JSONException");
				this.pollingFailed = true;
				NotificationCanceller.cancel(this, 90901);
			}
		}
		while (this.pollingFailed == false);

		// Refresh all circles
		UpdateService.getAllCirclesBlocking(this);

		// post result on main thread
		this.mainHandler.post(new PollResultTask(requestedMemberId, requestedCircleId, groupId, !this.pollingFailed));

		// Post a final result log
		Logger.debug(TAG, "handleGetLocationIntent - finished" + " - locating:" + requestedMemberId);
	}

	/**
	 * Returns the request id, or null on an unsuccessful response, an absent or empty id, or an
	 * I/O or JSON error; optString gives "" when absent, which is turned into null.
	 */
	private String postLocationRequest(String memberId, String circleId)
	{
		String requestId = null;
		try
		{
			Response response = Life360Platform.getInterface(this).postMemberRequest(circleId, memberId, "location").execute();
			if (!response.isSuccessful())
			{
				Logger.debug(TAG, "handleGetLocationIntent - response not ok:" + response.errorBody().string());
			}
			else
			{
				String json = ((ResponseBody) response.body()).string();
				JSONObject jsonObj = new JSONObject(json);
				requestId = jsonObj.optString("requestId");
				if (TextUtils.isEmpty(requestId))
				{
					Logger.debug(TAG, "handleGetLocationIntent - requestId is empty");
					requestId = null;
				}
			}
		}
		catch (IOException ioe)
		{
			Logger.warn(TAG, "handleGetLocationIntent - IOException" + memberId);
		}
		catch (JSONException je)
		{
			Logger.warn(TAG, "handleGetLocationIntent - JSONException" + memberId);
		}

		return requestId;
	}

	/**
	 * Members unknown to CircleManager are not listed, so no "locating" line appears for them; a
	 * missing first name is stored as "" so the singular text still formats.
	 */
	private void addToNotifications(String memberId)
	{
		Logger.debug(TAG, "Adding this member to notifications, memberId = " + memberId);
		DensityUtils.checkState();

		if (TextUtils.isEmpty(memberId)) // assert
		{
		}

		if (!TextUtils.isEmpty(memberId))
		{
			FamilyMember member = CircleManager.getInstance(this).getFamilyMember(memberId);
			if (member != null)
			{
				String fname = member.getFirstName();
				this.notificationMembers.add(new Pair<>(TextUtils.isEmpty(fname) ? "" : fname, memberId));

				updateNotification();
			}
		}
	}

	/**
	 * Removes only the first pair whose id matches exactly (case-sensitive, unlike
	 * locatingMemberIds), then redraws or cancels the notification.
	 */
	private void removeFromNotifications(String memberId)
	{
		Logger.debug(TAG, "Removing member from notifications, memberId = " + memberId);
		DensityUtils.checkState();

		if (TextUtils.isEmpty(memberId)) // assert
		{
		}

		if (!TextUtils.isEmpty(memberId))
		{
			Iterator<Pair<String, String>> iterator = this.notificationMembers.iterator();
			while (iterator.hasNext())
			{
				Pair<String, String> p = iterator.next();
				if (p.second.equals(memberId))
				{
					iterator.remove();
					break;
				}
			}

			updateNotification();
		}
	}

	/**
	 * Uses one id, 90901, so each call replaces the last: no pending member or a failed last poll
	 * cancels it, one member shows their first name, more show the count. FLAG_UPDATE_CURRENT
	 * reuses the PendingIntent with request code 0.
	 */
	private void updateNotification()
	{
		DensityUtils.checkState();

		int memberCount = this.notificationMembers.size();
		if (memberCount == 0 || this.pollingFailed)
		{
			NotificationCanceller.cancel(this, 90901);
		}
		else
		{
			String text;
			if (memberCount == 1)
			{
				text = getString(R.string.notification_locating, this.notificationMembers.get(0).first);
			}
			else
			{
				Object[] notificationArgs = new Object[] { Integer.valueOf(memberCount) };
				text = getString(R.string.notification_locating_plural, notificationArgs);
			}

			Intent contentIntent = MainMapActivity.createIntent(this);
			PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationBuilder builder = new NotificationBuilder(this)
					.setId(90901)
					.setContentIntent(notificationIntent)
					.setText((CharSequence) text);

			builder.show();
		}
	}

	/**
	 * Tag plus id 90902 gives each member a separate result notification, and a repeat for the
	 * same member replaces it; FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent first.
	 * Members unknown to CircleManager get none.
	 */
	private void showLocatedNotification(String circleId, String memberId, boolean succeeded, String event)
	{
		if (!TextUtils.isEmpty(memberId))
		{

			FamilyMember member = CircleManager.getInstance(this).getFamilyMember(memberId);
			if (member != null)
			{
				Intent contentIntent = MapIntents.createMemberIntent(this, memberId, circleId);
				PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				String notificationText = succeeded ? getString(R.string.located_note, member.firstName)
						: getString(R.string.could_not_find_note, member.firstName);

				NotificationBuilder builder = new NotificationBuilder(this)
						.setTag("com.miritec.ui.locatedprefix_" + memberId)
						.setId(90902)
						.setContentIntent(notificationIntent)
						.setText((CharSequence) notificationText)
						.setMemberInfo(circleId, member.id);

				builder.show();
			}
		}
	}

	/**
	 * Restricted to this package; the action is the package name plus a fixed suffix, and
	 * receivers read the id and outcome under the two dot-prefixed keys.
	 */
	private void broadcastUpdate(String memberId, boolean succeeded)
	{
		if (!TextUtils.isEmpty(memberId))
		{
			String packageName = getPackageName();
			String action = packageName + ".instantlocationservice.updated";

			Intent intent = new Intent(action);
			intent.putExtra(".instantlocationservice.updated.userId", memberId);
			intent.putExtra(".instantlocationservice.updated.didsucceed", succeeded);
			intent.setPackage(packageName);

			sendBroadcast(intent);
		}
	}

	/**
	 * Runs on mainHandler in this order: freeing the member first lets a new request through, then
	 * the ongoing notification drops them, then the result notification and broadcast follow.
	 */
	private class PollResultTask implements Runnable
	{
		private final boolean succeeded;
		private final String memberId;
		private final String circleId;
		private final String event;

		public PollResultTask(String theMemberId, String theCircleId, String theEvent, boolean didSucceed)
		{
			this.succeeded = didSucceed;
			this.memberId = theMemberId;
			this.circleId = theCircleId;
			this.event = theEvent;
		}

		@Override
		public void run()
		{
			InstantLocationService.removeLocatingMember(this.memberId);

			removeFromNotifications(this.memberId);

			showLocatedNotification(this.circleId, this.memberId, this.succeeded, this.event);

			broadcastUpdate(this.memberId, this.succeeded);
		}
	}
}
