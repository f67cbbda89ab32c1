/*
 * Keeps the device's platform geofences in step with a list of places sent by intent, and keeps a
 * file-cached copy of the places it has registered. The static start methods send one of three
 * actions to onStartCommand, which either diffs the cached list against the incoming one,
 * re-registers the cached list, or tears everything down. Each place becomes two circular
 * geofences, one shrunk and one grown by a buffer, and each set goes out with its own
 * PendingIntent. Requests made while the GoogleApiClient is not connected are parked in fields
 * with a flag and replayed from onConnected, removals first. The cache is rewritten from the
 * result callbacks only after the platform reports success, using the changes from the last diff.
 */
package com.miritec.android.location.geofence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.LocationPutResponse;
import com.miritec.android.core.models.gson.LocationPutResponse.Place;
import com.miritec.android.location.recievers.GeofenceViolationReceiverForLegacy;
import com.miritec.android.location.recievers.LocationReceiver;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.utils360.FileCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalGeofenceService extends Service implements
		ConnectionCallbacks, OnConnectionFailedListener {

	private static final String TAG = "LocalGeofenceService";
	private static final String PREFS_NAME = "LocalGeofencesPref.xml";
	private static final String PREF_LAST_UPDATE_TIME = "PREF_LOCAL_GEOFENCING_UPDATE_TIME";
	private static final String PLACES_OUT_FILE = "location.LocationData.localGeofences";
	/**
	 * Action suffixes are prefixed with the package name when sent, but onStartCommand matches
	 * them with endsWith, so the prefix itself is never checked.
	 */
	private static final String ACTION_UPDATE_GEOFENCES = ".LocalGeofenceService.ACTION_UPDATE_GEOFENCES";
	private static final String ACTION_FORCE_UPDATE_GEOFENCES = ".LocalGeofenceService.ACTION_FORCE_UPDATE_GEOFENCES";
	private static final String ACTION_DISCONNECT_SERVICE = ".LocalGeofenceService.ACTION_DISCONNECT_SERVICE";
	private static final String EXTRA_PLATFORM_GEOFENCE_LIST = "EXTRA_PLATFORM_GEOFENCE_LIST";
	/**
	 * A place of radius 100 gets an inner circle of 80 and an outer circle of 180; a place of
	 * radius 20 or less gets no inner geofence because its inner radius would not be positive.
	 */
	private static final float BUFFER_INNER_RADIUS = 20;
	private static final float BUFFER_OUTER_RADIUS = 80;
	/**
	 * When the place list is unchanged, all places are re-added only if more than this many
	 * milliseconds have passed since the stored update time.
	 */
	private static final long MAX_LOCATION_FESTIVAL_AGE = 21600000; // 6 hours

	/**
	 * Created lazily by addPlaces and reused for later registrations; set to null on force update
	 * and disconnect so the next add builds new ones with the receiver class chosen by the current
	 * feature flag.
	 */
	private PendingIntent innerPendingIntent;
	private PendingIntent outerPendingIntent;
	private PendingIntent cancelPendingIntent;
	/**
	 * PendingIntents waiting to be removed from the geofencing API and cancelled;
	 * removePendingGeofences drains and clears it.
	 */
	private final List<PendingIntent> cancelPendingIntents = new ArrayList<>();

	private GoogleApiClient googleApiClient;

	/**
	 * Set when an add or remove is requested while the client is not connected; onConnected
	 * consumes and resets them.
	 */
	private boolean addWhenConnected;
	private boolean removeWhenConnected;
	/**
	 * Only the latest request is kept: a second add before connecting replaces the earlier list
	 * rather than appending to it.
	 */
	private List<Place> placesToAdd;
	private List<Place> placesToRemove;
	private ResultCallback addResultCallback;
	private ResultCallback removeResultCallback;
	/**
	 * The result callbacks read this, not placesToAdd or placesToRemove, when updating the cache,
	 * so it must be set before the add and remove calls whose results they handle.
	 */
	private PlaceChanges geofenceChanges;

	/**
	 * An empty or null place list leads resolveChanges to tear the service down.
	 */
	public static void startUpdate(Context context, LocationPutResponse platformGeofenceList) {
		Intent intent = new Intent(context, LocalGeofenceService.class);
		intent.putExtra(EXTRA_PLATFORM_GEOFENCE_LIST, platformGeofenceList);
		intent.setAction(context.getPackageName() + ACTION_UPDATE_GEOFENCES);
		context.startService(intent);
	}

	public static void startDisconnect(Context context) {
		Intent intent = new Intent(context, LocalGeofenceService.class);
		intent.setAction(context.getPackageName() + ACTION_DISCONNECT_SERVICE);
		context.startService(intent);
	}

	public static void startForceUpdate(Context context) {
		Intent intent = new Intent(context, LocalGeofenceService.class);
		intent.setAction(context.getPackageName() + ACTION_FORCE_UPDATE_GEOFENCES);
		context.startService(intent);
	}

	/**
	 * Sends the force-update action, so the PendingIntents are rebuilt and the receiver class is
	 * picked again from the current feature flag.
	 */
	public static void startFlagsUpdate(Context context) {
		Intent intent = new Intent(context, LocalGeofenceService.class);
		intent.setAction(context.getPackageName() + ACTION_FORCE_UPDATE_GEOFENCES);
		intent.putExtra("featureFlagsUpdated", true);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Connecting at creation means later requests usually find the client ready; requests that
		// arrive earlier fall back to the WhenConnected flags.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		googleApiClient.connect();

		// Shared by the inner and outer add requests, so on success mergeAddedPlaces can run twice
		// per add; merging by id makes the second run rewrite the same entries.
		addResultCallback = new ResultCallback() {

			@Override
			public void onResult(Result result) {
				String debugMessage;
				if (result.getStatus().isSuccess()) {
					debugMessage = "Successfully created GEOFENCES";
					mergeAddedPlaces();
				} else {
					debugMessage = "Failed to create GEOFENCES";
				}

				Logger.debug(TAG, debugMessage);
				DebugLog2.log(LocalGeofenceService.this, TAG, debugMessage);
			}
		};

		// Only attached to removal by request id; removals by PendingIntent carry no callback and
		// so never touch the cache.
		removeResultCallback = new ResultCallback() {

			@Override
			public void onResult(Result result) {
				String debugMessage;
				if (result.getStatus().isSuccess()) {
					debugMessage = "Successfully removed GEOFENCES";
					dropRemovedPlaces();
				} else {
					debugMessage = "Failed to remove GEOFENCES";
				}

				Logger.debug(TAG, debugMessage);
				DebugLog2.log(LocalGeofenceService.this, TAG, debugMessage);
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {

			// If the incoming list is empty, resolveChanges has already disconnected and stopped
			// the service and returned null, and incomingPlaces is empty, so neither branch below
			// runs.
			if (intent.getAction().endsWith(ACTION_UPDATE_GEOFENCES)) {
				List<Place> storedPlaces = loadStoredPlaces();
				List<Place> incomingPlaces = new ArrayList<Place>();
				LocationPutResponse platformGeofenceList = (LocationPutResponse) intent.getParcelableExtra(EXTRA_PLATFORM_GEOFENCE_LIST);
				if (platformGeofenceList != null && platformGeofenceList.places != null)
					incomingPlaces = platformGeofenceList.places;
				geofenceChanges = resolveChanges(storedPlaces, incomingPlaces);

				SharedPreferences prefsSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				if (geofenceChanges != null && (geofenceChanges.added.size() > 0 || geofenceChanges.removed.size() > 0)) {
					Logger.debug(TAG, "Updating local geofences");
					// Moved places appear only in added; adding a geofence whose request id is
					// already registered replaces the old one in the geofencing API, so they need
					// no removal first.
					addPlaces(geofenceChanges.added);
					removePlaces(geofenceChanges.removed);
				} else if (incomingPlaces != null && incomingPlaces.size() > 0) {
					long lastUpdate = prefsSettings.getLong(PREF_LAST_UPDATE_TIME, 0);
					long currTime = System.currentTimeMillis();
					// Example: last refresh at t, now t plus 7 hours, so 7 h exceeds 6 h and all
					// incoming places are re-added and the time stored; at t plus 5 hours nothing
					// is sent. The time is only written on this refresh path and by force update.
					if (currTime > lastUpdate + MAX_LOCATION_FESTIVAL_AGE) {
						Logger.debug(TAG, "Refreshing local geofences");
						addPlaces(incomingPlaces);
						prefsSettings.edit().putLong(PREF_LAST_UPDATE_TIME, currTime).apply();
					} else {
						Logger.debug(TAG, "No changes to local geofences");
					}
				}
			} else if (intent.getAction().endsWith(ACTION_FORCE_UPDATE_GEOFENCES)) {
				// Removes every cached place's geofences, drops the PendingIntents so addPlaces
				// creates fresh ones, then re-adds the same places and stamps the update time.
				List<Place> storedPlaces = loadStoredPlaces();
				removePlaces(storedPlaces);
				innerPendingIntent = null;
				outerPendingIntent = null;
				if (storedPlaces != null && storedPlaces.size() > 0) {
					Logger.debug(TAG, "Force updating local geofences");
					addPlaces(storedPlaces);
					SharedPreferences prefsSettings = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
					prefsSettings.edit().putLong(PREF_LAST_UPDATE_TIME,System.currentTimeMillis()).apply();
				}
			} else if (intent.getAction().endsWith(ACTION_DISCONNECT_SERVICE)) {
				Logger.debug(TAG, "Disconnecting from local geofence service as there are no local geofences");
				disconnectClient();
			}
		}
		// The system will not recreate the service after killing it; work resumes only on the next
		// explicit start.
		return START_NOT_STICKY;
	}

	private void addPlaces(final List<Place> places) {
		if (places != null && places.size() != 0) {
			if (innerPendingIntent == null)
				innerPendingIntent = createInnerIntent();
			if (outerPendingIntent == null)
				outerPendingIntent = createOuterIntent();

			Logger.debug(TAG, "Adding Geofences");
			for (Place place : places)
				Logger.debug(TAG, "Place id = " + place.id);

			DebugLog2.log(this, TAG, "Adding Geofences: " + places.toString());

			placesToAdd = places;
			// When connected the request goes out now; otherwise the list waits in placesToAdd and
			// onConnected sends it.
			if (googleApiClient != null && googleApiClient.isConnected()) {
				addWhenConnected = false;
				addGeofences2();
			} else {
				addWhenConnected = true;
				googleApiClient.connect();
			}
		}
	}

	private void addGeofences2() { // Add platform geofences

		// Without location permission or a known last location it returns without registering
		// anything; the location itself is not used beyond this check.
		if (!BatteryUtils.hasLocationPermission(this)) {
			Logger.debug(TAG, "ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission is not granted");
			return;
		}

		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
				googleApiClient);
		if (mLastLocation == null) {
			Logger.error(TAG, "ERROR: Unable to get current location");
			return;
		}

		List<Geofence> geofenceListOuter = new ArrayList<>();
		List<Geofence> geofenceListInner = new ArrayList<>();

		for (Place place : placesToAdd) {

			// Coordinates and radius arrive as strings; a non-numeric value throws
			// NumberFormatException out of this method.
			double lat = Double.parseDouble(place.latitude);
			double lng = Double.parseDouble(place.longitude);

			// Request ids are the place id plus _INNER or _OUTER; removePendingGeofences rebuilds
			// the same ids to remove them.
			String innerId = place.id + "_INNER";
			float innerRadius = Float.parseFloat(place.radius)-BUFFER_INNER_RADIUS;
			if (innerRadius>0) {
				geofenceListInner.add(new Geofence.Builder()
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.setCircularRegion(lat, lng, innerRadius)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
								| Geofence.GEOFENCE_TRANSITION_EXIT)
						.setRequestId(innerId).build());
			}

			String outerId = place.id + "_OUTER";
			float outerRadius = Float.parseFloat(place.radius)+BUFFER_OUTER_RADIUS;
			geofenceListOuter.add(new Geofence.Builder()
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setCircularRegion(lat, lng, outerRadius)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
							| Geofence.GEOFENCE_TRANSITION_EXIT)
					.setRequestId(outerId).build());
		}

		// INITIAL_TRIGGER_ENTER makes a device already inside a circle at registration get an
		// enter event straight away.
		if (!geofenceListInner.isEmpty()) {

			GeofencingRequest geofencingRequestInner = new GeofencingRequest.Builder()
					.addGeofences(geofenceListInner)
					.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER) // only enter trigger
					.build();

			LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequestInner, innerPendingIntent)
					.setResultCallback(addResultCallback);
		}

		if (!geofenceListOuter.isEmpty()) {
			GeofencingRequest geofencingRequestOuter = new GeofencingRequest.Builder()
					.addGeofences(geofenceListOuter)
					.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER) // only enter trigger
					.build();

			LocationServices.GeofencingApi.addGeofences(googleApiClient, geofencingRequestOuter, outerPendingIntent)
					.setResultCallback(addResultCallback);
		}
	}

	/**
	 * The receiver is chosen by the feature flag when the PendingIntent is created; since it is
	 * kept in a field, a flag change only takes effect once the field is cleared and rebuilt.
	 */
	private PendingIntent createInnerIntent() {
		Intent intent = IntentFactory.createIntent(this, ".geofence.INNER_GEOFENCE");
		if (Features.isEnabledForAnyCircle(this, "locationV2Geofences")) {
			intent.setClass(this, LocationReceiver.class);
		} else {
			intent.setClass(this, GeofenceViolationReceiverForLegacy.class);
		}
		// With FLAG_UPDATE_CURRENT an existing matching PendingIntent is reused and its extras are
		// replaced by this intent's.
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent createOuterIntent() {
		Intent intent = IntentFactory.createIntent(this, ".geofence.OUTER_GEOFENCE");
		if (Features.isEnabledForAnyCircle(this, "locationV2Geofences")) {
			intent.setClass(this, LocationReceiver.class);
		} else {
			intent.setClass(this, GeofenceViolationReceiverForLegacy.class);
		}
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void removePlaces(final List<Place> places) {
		if (places != null && places.size() != 0) {
			Logger.debug(TAG, "Removing Geofences...");
			for (Place place : places)
				Logger.debug(TAG, "Place id = " + place.id);

			DebugLog2.log(this, TAG, "Removing Geofences : " + places.toString());

			placesToRemove = places;

			// As in addPlaces, the list waits in placesToRemove until onConnected when the client
			// is not connected.
			if (googleApiClient != null && googleApiClient.isConnected()) {
				removeWhenConnected = false;
				removePendingGeofences();
			} else {
				removeWhenConnected = true;
				googleApiClient.connect();
			}
		}
	}

	private void cancelIntentGeofences(PendingIntent pendingIntent) {
		if (pendingIntent != null) {
			Logger.debug(TAG, "Removing Geofences, canceling PendingIntent...");

			// Queued rather than stored in one field, so the inner and outer PendingIntents from
			// disconnectClient are both handled by a single connect.
			cancelPendingIntents.add(pendingIntent);
			if (googleApiClient != null && googleApiClient.isConnected()) {
				removeWhenConnected = false;
				removePendingGeofences();
			} else {
				removeWhenConnected = true;
				googleApiClient.connect();
			}
		}
	}

	private void removePendingGeofences() { // Remove platform geofences

		List<String> geofenceIdsToRemove = new ArrayList<>();
		// Removal by id goes through removeResultCallback, which drops these places from the cache
		// on success.
		if (placesToRemove != null) {
			for (Place place : placesToRemove) {
				geofenceIdsToRemove.add(place.id + "_OUTER");
				geofenceIdsToRemove.add(place.id + "_INNER");
			}
			if (geofenceIdsToRemove.size() > 0) {
				// To remove by geofence request IDs, pass the GeofenceRequest.getRequestId() value in your list of IDs that you want to remove
				LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIdsToRemove)
						.setResultCallback(removeResultCallback);
			}
		}
		// The PendingIntent is removed from the geofencing API before it is cancelled. Clearing
		// the list keeps a later connect from repeating the removal.
		for (PendingIntent pendingIntent : cancelPendingIntents) {
			// To remove by Pending Intent, pass the same PendingIntent that you used to add the geofences
			LocationServices.GeofencingApi.removeGeofences(googleApiClient, pendingIntent);
			pendingIntent.cancel();
		}
		cancelPendingIntents.clear();
	}

	/**
	 * Building the PendingIntents when missing yields ones matching those used for earlier
	 * registrations, because getBroadcast returns the existing PendingIntent for an equal intent,
	 * so their geofences can still be removed.
	 */
	private void disconnectClient() {
		Logger.debug(TAG, "Disconnecting Google API client");
		if (innerPendingIntent == null)
			innerPendingIntent = createInnerIntent();
		cancelIntentGeofences(innerPendingIntent);
		innerPendingIntent = null;

		if (outerPendingIntent == null)
			outerPendingIntent = createOuterIntent();
		cancelIntentGeofences(outerPendingIntent);
		outerPendingIntent = null;

		if (googleApiClient != null && googleApiClient.isConnected())
			googleApiClient.disconnect();

		// The cache is deleted at once, without waiting for the removal results.
		FileCache.delete(this, PLACES_OUT_FILE);

		stopSelf();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Removals run before adds, so geofences queued for removal are dropped before any
		// re-registration goes out.
		if (removeWhenConnected) {
			removeWhenConnected = false;
			removePendingGeofences();
		}

		if (addWhenConnected) {
			addWhenConnected = false;
			addGeofences2();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.debug(TAG, "Google API Services connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.debug(TAG, "Google API Services failed to connect");
	}

	/**
	 * Holds one diff: places to register, including moved ones, and places to unregister.
	 */
	private static class PlaceChanges {
		public List<Place> added;
		public List<Place> removed;

		PlaceChanges(final List<Place> added, final List<Place> removed) {
			this.added = added;
			this.removed = removed;
		}
	}

	// With no incoming places the service shuts down and no changes are returned.
	private PlaceChanges resolveChanges(final List<Place> storedList,
			final List<Place> incomingList) {
		PlaceChanges changes = null;
		// onStartCommand never passes null here, so an empty list is the case that triggers
		// teardown.
		if (incomingList == null || incomingList.size() == 0) {
			Logger.debug(TAG, "No other places available in any Circles");
			disconnectClient();
			changes = null;
		} else {
			changes = diffPlaces(storedList, incomingList);
		}
		return changes;
	}

	// New or moved places go to added; stored places missing from the new list go to removed.
	private PlaceChanges diffPlaces(final List<Place> oldPlaces,
			final List<Place> newPlaces) {
		List<Place> added = new ArrayList<Place>();
		List<Place> removed = new ArrayList<Place>();
		PlaceChanges geofenceChanges = null;

		if ((newPlaces == null || newPlaces.size() == 0) && oldPlaces != null) {
			geofenceChanges = new PlaceChanges(added, oldPlaces);
		} else if (oldPlaces == null || oldPlaces.size() == 0) {
			// With no cache every incoming place is added and nothing is removed.
			geofenceChanges = new PlaceChanges(newPlaces, removed);
		} else {
			// Example: cached A with radius 100 and B, incoming A with radius 150 and C; A changed
			// and C is new, so added is A and C, while B stays in the map and becomes removed.
			// Values compare as strings, so 100 against 100.0 counts as a change.
			Map<String, Place> oldPlacesMap = new HashMap<String, Place>();

			for (Place oldPlace : oldPlaces) {
				oldPlacesMap.put(oldPlace.id, oldPlace);
			}

			for (Place newPlace : newPlaces) {
				if (oldPlacesMap.containsKey(newPlace.id)) {
					Place oldPlace = oldPlacesMap.get(newPlace.id);
					if (!newPlace.latitude.equals(oldPlace.latitude)
							|| !newPlace.longitude.equals(oldPlace.longitude)
							|| !newPlace.radius.equals(oldPlace.radius)) {
						added.add(newPlace);
					}
					// Taking matched ids out leaves only stale places in the map. If the cache
					// holds duplicate ids, the map keeps the last one.
					oldPlacesMap.remove(newPlace.id);
				} else {
					added.add(newPlace);
				}
			}

			if (oldPlacesMap.size() > 0)
				removed.addAll(oldPlacesMap.values());

			geofenceChanges = new PlaceChanges(added, removed);
		}

		return geofenceChanges;
	}

	/**
	 * Example: cache A and B, added A' and C; A is replaced by A' in place and C is appended,
	 * giving A', B, C, which is written back.
	 */
	private void mergeAddedPlaces() {
		if (geofenceChanges == null || geofenceChanges.added == null)
			return;
		List<Place> added = geofenceChanges.added;
		List<Place> oldPlaces = loadStoredPlaces();
		if (oldPlaces == null || oldPlaces.size() == 0) {
			storePlaces(new LocationPutResponse(added));
			return;
		}

		boolean alreadyPresent;
		for (Place ap : added) {
			alreadyPresent = false;
			for (int i = 0; i < oldPlaces.size(); i++) {
				if (ap.id.equals(oldPlaces.get(i).id)) {
					alreadyPresent = true;
					oldPlaces.set(i, ap);
				}
			}
			if (!alreadyPresent)
				oldPlaces.add(ap);
		}
		storePlaces(new LocationPutResponse(oldPlaces));
	}

	private void dropRemovedPlaces() {
		if (geofenceChanges == null || geofenceChanges.removed == null)
			return;
		List<Place> removed = geofenceChanges.removed;
		List<Place> oldPlaces = loadStoredPlaces();
		// With nothing cached there is nothing to drop and the file is left alone.
		if (oldPlaces == null || oldPlaces.size() == 0)
			return;

		for (Place id : removed) {
			for (int i = 0; i < oldPlaces.size(); i++) {
				if (id.id.equals(oldPlaces.get(i).id)) {
					oldPlaces.remove(i);
				}
			}
		}
		// Deleted here because storePlaces ignores an empty list and would leave the old file in
		// place.
		if (oldPlaces.isEmpty()) {
			FileCache.delete(this, PLACES_OUT_FILE);
			return;
		}
		storePlaces(new LocationPutResponse(oldPlaces));
	}

	private void storePlaces(LocationPutResponse placesList) {
		if (placesList == null || placesList.places == null
				|| placesList.places.isEmpty())
			return;
		// Deleting before writing leaves the file holding only the new list.
		FileCache.delete(this, PLACES_OUT_FILE);
		FileCache.write(this, PLACES_OUT_FILE, placesList);
	}

	/**
	 * Returns null when nothing is cached; callers treat null and an empty list alike.
	 */
	private List<Place> loadStoredPlaces() {
		List<Place> placesList = null;
		LocationPutResponse storedPlaces = (LocationPutResponse) FileCache.read(this, PLACES_OUT_FILE, LocationPutResponse.class);
		if (storedPlaces != null) {
			placesList = storedPlaces.places;
		}
		return placesList;
	}
}
