/*
 * Starts place check-ins in the background and reports their outcome. Static helpers pack circle,
 * user-position and place details into intents aimed at this IntentService, so each request is
 * handled on its worker thread, one at a time. onHandleIntent dispatches on the action's suffix:
 * the legacy action goes to CheckInManager, and the place action goes to performPlaceCheckIn.
 * performPlaceCheckIn turns the extras into form fields and sends them to the circle's check-in
 * endpoint. A failure is logged to analytics, and a toast can be posted on the main thread.
 */
package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.checkin.CheckinPlacePickerActivity;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.managers.CheckInManager;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class CheckInService extends IntentService
{
	public CheckInService()
	{
		super("CheckInService");
	}

	/**
	 * This method should not be used anymore.
	 */
	@Deprecated
	public static void startCheckIn(final Context context, final String circleId, final ResultReceiver receiver)
	{
		// Sends the legacy action, which onHandleIntent passes to CheckInManager rather than to
		// the place check-in path.
		context.startService(createCheckInIntent(context, circleId, receiver));
	}

	/**
	 * Manual check-in at a map position with no place record. No place LatLng is added, so the
	 * request carries only the user coordinates and leaves out "latitude"/"longitude".
	 */
	public static void checkInAtLocation(final Context context, final String circleId, final MapLocation location)
	{
		final Intent intent = new Intent(context, CheckInService.class);
		intent.setAction(context.getPackageName() + "ACTION_PLACE_CHECK_IN");
		intent.putExtra(EXTRA_CIRCLE_ID, circleId);

		intent.putExtra(EXTRA_USER_LATITUDE, location.getLatitude());
		intent.putExtra(EXTRA_USER_LONGITUDE, location.getLongitude());

		intent.putExtra(EXTRA_SELECTION_TYPE, SELECTION_TYPE_MANUAL);
		intent.putExtra(EXTRA_WITH_TOAST, true);

		// A blank address1 becomes "" instead of being left out. Because performPlaceCheckIn only
		// checks the name for null, "name" is still sent, with an empty value.
		if (!TextUtils.isEmpty(location.address1))
		{
			intent.putExtra(EXTRA_PLACE_NAME, location.address1);
		}
		else
		{
			intent.putExtra(EXTRA_PLACE_NAME, "");
		}
		context.startService(intent);
	}

	/**
	 * Copies every field of the picked place into extras, taking the selection type from the place
	 * rather than using the manual constant.
	 */
	public static void checkInToPlace(final Context context, final String circleId, final MapLocation location, final CheckinPlacePickerActivity.Place2 place)
	{
		final Intent intent = new Intent(context, CheckInService.class);
		intent.setAction(context.getPackageName() + "ACTION_PLACE_CHECK_IN");
		intent.putExtra(EXTRA_CIRCLE_ID, circleId);

		intent.putExtra(EXTRA_SELECTION_TYPE, place.selectionType);
		intent.putExtra(EXTRA_PLACE_NAME, place.name);
		intent.putExtra(EXTRA_PLACE_SOURCE, place.source);
		intent.putExtra(EXTRA_PLACE_ID, place.sourceId);

		intent.putExtra(EXTRA_USER_LATITUDE, location.getLatitude());
		intent.putExtra(EXTRA_USER_LONGITUDE, location.getLongitude());

		// LatLng is Parcelable, so the place position travels as one extra and is read back with
		// getParcelableExtra.
		intent.putExtra(EXTRA_PLACE_LATLNG, new LatLng(place.latitude, place.longitude));
		intent.putExtra(EXTRA_PLACE_ADDRESS, place.address);
		intent.putIntegerArrayListExtra(EXTRA_PLACE_TYPES, place.types);
		// The handler reads this with getIntExtra and a default of -1; any negative value leaves
		// "price_level" out of the request.
		intent.putExtra(EXTRA_PLACE_PRICE_LEVEL, place.priceLevel);
		intent.putExtra(EXTRA_PLACE_WEBSITE, place.website);
		intent.putExtra(EXTRA_WITH_TOAST, true);

		context.startService(intent);
	}

	/**
	 * This method should not be used anymore.
	 */
	@Deprecated
	public static void checkInToGooglePlace(final Context context, final String circleId, final String source, final Place place, final boolean withToast)
	{
		final Intent intent = new Intent(context, CheckInService.class);
		intent.setAction(context.getPackageName() + "ACTION_PLACE_CHECK_IN");
		intent.putExtra(EXTRA_CIRCLE_ID, circleId);

		intent.putExtra(EXTRA_PLACE_SOURCE, source);
		intent.putExtra(EXTRA_PLACE_ADDRESS, place.getAddress());
		intent.putExtra(EXTRA_PLACE_ID, place.getId());
		intent.putExtra(EXTRA_PLACE_LATLNG, place.getLatLng());
		intent.putExtra(EXTRA_PLACE_NAME, place.getName());
		// putIntegerArrayListExtra needs an ArrayList, so the place types are copied into one.
		intent.putIntegerArrayListExtra(EXTRA_PLACE_TYPES, new ArrayList<Integer>(place.getPlaceTypes()));
		intent.putExtra(EXTRA_PLACE_PRICE_LEVEL, place.getPriceLevel());
		intent.putExtra(EXTRA_PLACE_WEBSITE, place.getWebsiteUri());
		intent.putExtra(EXTRA_WITH_TOAST, withToast);

		// Marks check-ins made through this legacy path with selection type "t"; the manual path
		// uses "c".
		intent.putExtra(EXTRA_SELECTION_TYPE, "t");
		context.startService(intent);
	}

	@Override
	public void onHandleIntent(final Intent i)
	{
		String action = null;
		if (i != null)
		{
			action = i.getAction();
		}
		// A null intent or an intent with no action is dropped without any request.
		if (TextUtils.isEmpty(action))
		{
			return;
		}

		// The action is the package name plus a suffix, so matching on endsWith ignores the
		// package prefix.
		if (action.endsWith(CustomIntent.ACTION_CHECK_IN))
		{
			CheckInManager.checkIn(this, i.getStringExtra(CustomIntent.EXTRA_CIRCLE_ID), (ResultReceiver)i.getParcelableExtra(CustomIntent.EXTRA_RESULT_RECEIVER));
		}
		else if (action.endsWith("ACTION_PLACE_CHECK_IN"))
		{
			performPlaceCheckIn(i);
		}
	}

	/**
	 * Rebuilds the check-in form from the intent extras, posts it for the circle, and reports the
	 * result to analytics and, on request, in a toast.
	 */
	private void performPlaceCheckIn(final Intent intent)
	{
		final String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
		final String selectionType = intent.getStringExtra(EXTRA_SELECTION_TYPE);
		final String placeName = intent.getStringExtra(EXTRA_PLACE_NAME);
		final String placeSource = intent.getStringExtra(EXTRA_PLACE_SOURCE);
		final String placeId = intent.getStringExtra(EXTRA_PLACE_ID);

		// Missing coordinates default to 0.0 and are still sent, as "0.0".
		final double userLat = intent.getDoubleExtra(EXTRA_USER_LATITUDE, 0.0D);
		final double userLng = intent.getDoubleExtra(EXTRA_USER_LONGITUDE, 0.0D);

		final LatLng placeLatLng = (LatLng) intent.getParcelableExtra(EXTRA_PLACE_LATLNG);
		final String placeAddress = intent.getStringExtra(EXTRA_PLACE_ADDRESS);
		final ArrayList<Integer> placeTypes = intent.getIntegerArrayListExtra(EXTRA_PLACE_TYPES);
		final int placePriceLevel = intent.getIntExtra(EXTRA_PLACE_PRICE_LEVEL, -1);
		final Uri placeWebsite = (Uri) intent.getParcelableExtra(EXTRA_PLACE_WEBSITE);

		final boolean withToast = intent.getBooleanExtra(EXTRA_WITH_TOAST, false);

		// The circle id is part of the URL, so without it nothing is sent: no analytics event and
		// no toast.
		if (TextUtils.isEmpty(circleId))
		{
			return;
		}
		final HashMap<String, String> data = new HashMap<String, String>();

		// selection_type is always put, even if the extra was absent and the value is null.
		data.put("selection_type", selectionType);
		// The name is kept even when it is empty. Source and id must be non-empty to be included.
		if (placeName != null)
		{
			data.put("name", placeName);
		}
		if (!TextUtils.isEmpty(placeSource))
		{
			data.put("source", placeSource);
		}
		if (!TextUtils.isEmpty(placeId))
		{
			data.put("source_id", placeId);
		}
		data.put("user_latitude", String.valueOf(userLat));
		data.put("user_longitude", String.valueOf(userLng));
		if (placeLatLng != null)
		{
			data.put("latitude", String.valueOf(placeLatLng.latitude));
			data.put("longitude", String.valueOf(placeLatLng.longitude));
		}
		if (!TextUtils.isEmpty(placeAddress))
		{
			data.put("address", placeAddress);
		}
		if (placeTypes != null)
		{
			// Each type becomes its own indexed field. For example, types [1, 34] give
			// "types[0]"="1" and "types[1]"="34". Locale.US keeps the index in ASCII digits.
			for (int i = 0; i < placeTypes.size(); i++)
			{
				data.put(String.format(Locale.US, "types[%d]", i), String.valueOf(placeTypes.get(i)));
			}
		}
		// A price level of 0 is valid and is sent; only the -1 default or another negative value
		// is skipped.
		if (placePriceLevel >= 0)
		{
			data.put("price_level", String.valueOf(placePriceLevel));
		}
		if (placeWebsite != null)
		{
			data.put("website", placeWebsite.toString());
		}

		boolean success = false;
		// The circle id is inserted into the path, so "abc" gives .../circles/abc/checkin.
		final String path = String.format("https://android.api.example/v3/circles/%s/checkin", circleId);
		try
		{
			// Only a status that HttpStatus counts as successful sets success. IOException and
			// JSONException count as failures; other exceptions are not caught here.
			success = HttpStatus.isSuccessful(ApiClient.sendRequest(this, path, data).statusCode);
		}
		catch (IOException e)
		{
			success = false;
		}
		catch (JSONException e)
		{
			success = false;
		}
		if (!success)
		{
			Analytics.trackEvent("checkin-fail");
		}
		if (withToast)
		{
			// On failure the toast shows checkin_failed. On success with an English default
			// locale, it names the place, falls back to the address, then to the generic text. Any
			// other language always gets the generic text, so "fr" with name "Cafe" shows
			// you_checked_in.
			String toastText = success ? (Locale.getDefault().getLanguage().equals("en") ? (!TextUtils.isEmpty(placeName) ? getString(R.string.you_checked_in_at_address, placeName) : (!TextUtils.isEmpty(placeAddress) ? getString(R.string.you_checked_in_at_address, placeAddress) : getString(R.string.you_checked_in))) : getString(R.string.you_checked_in)) : getString(R.string.checkin_failed);
			// This method runs on the IntentService worker thread, so the toast is posted to the
			// main looper.
			new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, toastText));
		}
	}

	/**
	 * This method should not be used anymore.
	 */
	@Deprecated
	public static Intent createCheckInIntent(final Context context, final String circleId, final ResultReceiver receiver)
	{
		final Intent intent = new Intent(context, CheckInService.class);
		intent.setAction(context.getPackageName() + CustomIntent.ACTION_CHECK_IN);
		intent.putExtra(CustomIntent.EXTRA_CIRCLE_ID, circleId);
		// The receiver is optional. When it is absent, getParcelableExtra in onHandleIntent yields
		// null for CheckInManager.
		if (receiver != null)
		{
			intent.putExtra(CustomIntent.EXTRA_RESULT_RECEIVER, receiver);
		}
		return intent;
	}

	/**
	 * These keys are used only by the legacy action. Their circle-id key differs from the private
	 * EXTRA_CIRCLE_ID, so each path reads only the circle id its own builder wrote.
	 */
	protected static class CustomIntent
	{
		protected static final String ACTION_CHECK_IN = ".CustomIntent.ACTION_CHECK_IN";

		protected static final String EXTRA_RESULT_RECEIVER = ".CustomIntent.EXTRA_RESULT_RECEIVER";

		protected static final String EXTRA_CIRCLE_ID = ".CustomIntent.EXTRA_CIRCLE_ID";
	}

	/**
	 * Private extra keys that the static builders write and performPlaceCheckIn reads back; both
	 * sides must use the same constant.
	 */
	private static final String EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME";
	private static final String EXTRA_PLACE_SOURCE = "EXTRA_PLACE_SOURCE";
	private static final String EXTRA_PLACE_ID = "EXTRA_PLACE_ID";

	private static final String EXTRA_USER_LATITUDE = "EXTRA_USER_LATITUDE";
	private static final String EXTRA_USER_LONGITUDE = "EXTRA_USER_LONGITUDE";

	private static final String EXTRA_PLACE_LATLNG = "EXTRA_PLACE_LATLNG";
	private static final String EXTRA_PLACE_ADDRESS = "EXTRA_PLACE_ADDRESS";
	private static final String EXTRA_PLACE_TYPES = "EXTRA_PLACE_TYPES";
	private static final String EXTRA_PLACE_PRICE_LEVEL = "EXTRA_PLACE_PRICE_LEVEL";
	private static final String EXTRA_PLACE_WEBSITE = "EXTRA_PLACE_WEBSITE";

	private static final String EXTRA_SELECTION_TYPE = "EXTRA_SELECTION_TYPE";
	private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
	private static final String EXTRA_WITH_TOAST = "EXTRA_WITH_TOAST";

	/**
	 * Selection type sent for manual map check-ins; the legacy Google Place path sends "t".
	 */
	private static final String SELECTION_TYPE_MANUAL = "c";
}
