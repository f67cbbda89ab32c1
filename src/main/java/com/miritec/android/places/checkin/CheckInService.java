/*
 * Sends check-ins to the server from an IntentService worker thread. Three static starters pack
 * place and user-location data into intent extras under one of two actions: checking oneself in,
 * with a picked place or at the current location, or checking in another member. The actions are
 * prefixed with the package name when sent, but onHandleIntent matches only their suffix and runs
 * checkInPlace or checkInMember. Each handler reads the extras back, makes a synchronous network
 * call, tracks analytics, requests an active-circle refresh on success and can post a toast on the
 * main thread.
 */
package com.miritec.android.places.checkin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.core.models.gson.CheckinRequest;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.messaging.MessagingCleaner;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.utils360.checks.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class CheckInService extends IntentService {

    /**
     * These keys are shared between the starters and the handlers. Each starter sets only some of
     * them, and the handlers fall back to 0 coordinates, a price level of -1, false for the toast
     * flag and null for the rest.
     */
    private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
    private static final String EXTRA_RECEIVER_IDS = "EXTRA_RECEIVER_IDS";
    private static final String EXTRA_SELECTION_TYPE = "EXTRA_SELECTION_TYPE";
    private static final String EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME";
    private static final String EXTRA_PLACE_SOURCE = "EXTRA_PLACE_SOURCE";
    private static final String EXTRA_PLACE_ID = "EXTRA_PLACE_ID";
    private static final String EXTRA_PLACE_LATLNG = "EXTRA_PLACE_LATLNG";
    private static final String EXTRA_USER_LATITUDE = "EXTRA_USER_LATITUDE";
    private static final String EXTRA_USER_LONGITUDE = "EXTRA_USER_LONGITUDE";
    private static final String EXTRA_PLACE_ADDRESS = "EXTRA_PLACE_ADDRESS";
    private static final String EXTRA_PLACE_TYPES = "EXTRA_PLACE_TYPES";
    private static final String EXTRA_PLACE_PRICE_LEVEL = "EXTRA_PLACE_PRICE_LEVEL";
    private static final String EXTRA_PLACE_WEBSITE = "EXTRA_PLACE_WEBSITE";
    private static final String EXTRA_WITH_TOAST = "EXTRA_WITH_TOAST";

    /**
     * Only the member check-in path sets or reads this key.
     */
    private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";

    /**
     * Passing no place makes this a check-in at the current location.
     */
    public static void startCheckIn(Context context, String circleId, ArrayList<String> receiverIds,
                                    MapLocation userLocation) {
        startCheckInWithPlace(context, circleId, receiverIds, userLocation, null);
    }

    /**
     * userLocation is dereferenced without a check, and its coordinates are always sent. The toast
     * flag is always set to true.
     */
    public static void startCheckInWithPlace(Context context, String circleId,
                                             ArrayList<String> receiverIds, MapLocation userLocation,
                                             CheckinPlacePickerActivity.PlaceSelection place) {
        Intent intent = new Intent(context, CheckInService.class);
        intent.setAction(context.getPackageName() + ".ACTION_PLACE_CHECK_IN");
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putStringArrayListExtra(EXTRA_RECEIVER_IDS, receiverIds);
        intent.putExtra(EXTRA_USER_LATITUDE, userLocation.getLatitude());
        intent.putExtra(EXTRA_USER_LONGITUDE, userLocation.getLongitude());
        intent.putExtra(EXTRA_WITH_TOAST, true);

        // With a place, all of its fields are copied, including its own selection type, and its
        // coordinates are wrapped in a parcelable LatLng.
        if (place != null) {
            intent.putExtra(EXTRA_SELECTION_TYPE, place.selectionType);
            intent.putExtra(EXTRA_PLACE_NAME, place.name);
            intent.putExtra(EXTRA_PLACE_SOURCE, place.source);
            intent.putExtra(EXTRA_PLACE_ID, place.sourceId);
            intent.putExtra(EXTRA_PLACE_LATLNG, new LatLng(place.latitude, place.longitude));
            intent.putExtra(EXTRA_PLACE_ADDRESS, place.address);
            intent.putIntegerArrayListExtra(EXTRA_PLACE_TYPES, place.types);
            intent.putExtra(EXTRA_PLACE_PRICE_LEVEL, place.priceLevel);
            intent.putExtra(EXTRA_PLACE_WEBSITE, place.website);
        } else {
            // Without a place, "c" selects the current-location metric in checkInPlace. No address
            // is set here, so an empty name makes the success toast fall through to the generic
            // message.
            intent.putExtra(EXTRA_SELECTION_TYPE, "c");

            if (!TextUtils.isEmpty(userLocation.placeName)) {
                intent.putExtra(EXTRA_PLACE_NAME, userLocation.placeName);
            } else {
                intent.putExtra(EXTRA_PLACE_NAME, "");
            }
        }

        context.startService(intent);
    }

    public static void startMemberCheckIn(Context context, String circleId, String memberId,
                                          MapLocation userLocation,
                                          CheckinPlacePickerActivity.PlaceSelection place) {
        // All four inputs are checked, and on failure nothing is sent. Neither receiver ids nor a
        // selection type are put on this intent.
        if (TextUtils.isEmpty(circleId)
                || TextUtils.isEmpty(memberId)
                || userLocation == null
                || place == null) {
            Preconditions.fail("Invalid parameters");
            return;
        }

        Intent intent = new Intent(context, CheckInService.class);
        intent.setAction(context.getPackageName() + ".ACTION_PLACE_MEMBER_CHECK_IN");
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_USER_LATITUDE, userLocation.getLatitude());
        intent.putExtra(EXTRA_USER_LONGITUDE, userLocation.getLongitude());
        intent.putExtra(EXTRA_WITH_TOAST, true);
        intent.putExtra(EXTRA_PLACE_NAME, place.name);
        intent.putExtra(EXTRA_PLACE_SOURCE, place.source);

        // The address is included only when it is non-empty.
        if (!TextUtils.isEmpty(place.address)) {
            intent.putExtra(EXTRA_PLACE_ADDRESS, place.address);
        }

        // For source "u", only the name, source and address are sent. Place id, coordinates,
        // types, price level and website are left out, so checkInMember omits them, and
        // price_level drops out because of the -1 default.
        if (!"u".equals(place.source)) {
            intent.putExtra(EXTRA_PLACE_ID, place.sourceId);
            intent.putExtra(EXTRA_PLACE_LATLNG, new LatLng(place.latitude, place.longitude));
            intent.putIntegerArrayListExtra(EXTRA_PLACE_TYPES, place.types);
            intent.putExtra(EXTRA_PLACE_PRICE_LEVEL, place.priceLevel);
            intent.putExtra(EXTRA_PLACE_WEBSITE, place.website);
        }

        context.startService(intent);
    }

    /** Checks in at a place the Play services place picker returned; its selection type is "t". */
    public static void checkInToGooglePlace(Context context, String circleId, String source, Place place, boolean withToast) {
        // No user coordinates or receiver ids are put here. checkInPlace therefore sends 0,0 as
        // the user location and takes the recipient count from the circle.
        Intent intent = new Intent(context, CheckInService.class);
        intent.setAction(context.getPackageName() + ".ACTION_PLACE_CHECK_IN");
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);

        intent.putExtra(EXTRA_PLACE_SOURCE, source);
        intent.putExtra(EXTRA_PLACE_ADDRESS, place.getAddress() != null ? place.getAddress().toString() : null);
        intent.putExtra(EXTRA_PLACE_ID, place.getId());
        intent.putExtra(EXTRA_PLACE_LATLNG, place.getLatLng());
        intent.putExtra(EXTRA_PLACE_NAME, place.getName() != null ? place.getName().toString() : null);
        // The types are copied into an ArrayList because putIntegerArrayListExtra takes only that
        // type.
        intent.putIntegerArrayListExtra(EXTRA_PLACE_TYPES, new ArrayList<Integer>(place.getPlaceTypes()));
        intent.putExtra(EXTRA_PLACE_PRICE_LEVEL, place.getPriceLevel());
        intent.putExtra(EXTRA_PLACE_WEBSITE, place.getWebsiteUri() != null ? place.getWebsiteUri().toString() : null);
        intent.putExtra(EXTRA_WITH_TOAST, withToast);
        intent.putExtra(EXTRA_SELECTION_TYPE, "t");
        context.startService(intent);
    }

    public CheckInService() {
        super("CheckInService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // A null intent or an empty action ends the work here.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Only the suffix is compared, so the package prefix on the action is not checked.
        if (action.endsWith(".ACTION_PLACE_CHECK_IN")) {
            checkInPlace(intent);
        } else if (action.endsWith(".ACTION_PLACE_MEMBER_CHECK_IN")) {
            checkInMember(intent);
        }
    }

    private void checkInPlace(Intent intent) {
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        ArrayList<String> receiverIds = intent.getStringArrayListExtra(EXTRA_RECEIVER_IDS);
        String selectionType = intent.getStringExtra(EXTRA_SELECTION_TYPE);
        String placeName = intent.getStringExtra(EXTRA_PLACE_NAME);
        String placeSource = intent.getStringExtra(EXTRA_PLACE_SOURCE);
        String placeId = intent.getStringExtra(EXTRA_PLACE_ID);
        double userLatitude = intent.getDoubleExtra(EXTRA_USER_LATITUDE, 0d);
        double userLongitude = intent.getDoubleExtra(EXTRA_USER_LONGITUDE, 0d);
        LatLng placeLatLng = intent.getParcelableExtra(EXTRA_PLACE_LATLNG);
        String placeAddress = intent.getStringExtra(EXTRA_PLACE_ADDRESS);
        ArrayList<Integer> placeTypes = intent.getIntegerArrayListExtra(EXTRA_PLACE_TYPES);
        int priceLevel = intent.getIntExtra(EXTRA_PLACE_PRICE_LEVEL, -1);
        String website = intent.getStringExtra(EXTRA_PLACE_WEBSITE);
        boolean withToast = intent.getBooleanExtra(EXTRA_WITH_TOAST, false);

        // The circle id is validated only after every extra has been read; the other fields go to
        // the server as they are.
        if (TextUtils.isEmpty(circleId)) {
            Preconditions.fail();
            return;
        }

        // A missing LatLng sends 0,0 as the place coordinates.
        CheckinRequest request = new CheckinRequest(receiverIds, selectionType, placeName,
                placeSource, placeId, userLatitude, userLongitude,
                placeLatLng != null ? placeLatLng.latitude : 0,
                placeLatLng != null ? placeLatLng.longitude : 0,
                placeAddress, placeTypes, priceLevel,
                website);

        Call<Void> call = Life360Platform.getInterface(this).checkin(circleId, request);
        Response<Void> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Ignore.
        }

        // An IOException leaves the response null, which counts as failure.
        boolean success = response != null && response.isSuccessful();
        // The result is broadcast on both success and failure, before analytics.
        MessagingCleaner.broadcastResult(this, success);

        if (success) {
            Analytics.trackEvent("checkin-success");

            // The recipient count is the size of the receiver list when one was given. Otherwise
            // it is the connected-member count minus one, for example 4 members give 3, and 0 if
            // the circle is unknown.
            int recipientCount;
            if (receiverIds != null) {
                recipientCount = receiverIds.size();
            } else {
                Circle circle = CircleManager.getInstance(this).getCircle(circleId);
                Preconditions.checkNotNull(circle);

                if (circle != null) {
                    recipientCount = circle.getConnectedMembersCount() - 1;
                    Preconditions.checkArgument(recipientCount > 0);
                } else {
                    recipientCount = 0;
                }
            }

            // Only "c" counts as a current-location check-in; every other selection type, "t"
            // included, is tracked as a place check-in.
            if ("c".equals(selectionType)) {
                Analytics.trackEvent("message-sent",
                        "msg_type", Analytics.MetricEvent.CHECKIN_CURRENT_LOCATION.getValue(),
                        "recipient_count", recipientCount);
            } else {
                Analytics.trackEvent("message-sent",
                        "msg_type", Analytics.MetricEvent.CHECKIN_PLACE.getValue(),
                        "recipient_count", recipientCount);
            }

            // Request active circle.
            UpdateService.requestActiveCircle(this, null);
        } else {
            Analytics.trackEvent("checkin-fail");
        }

        // On success the toast prefers the place name, then the address, then a generic message. A
        // failure always shows checkin_failed.
        if (withToast) {
            final String message;
            if (success) {
                if (!TextUtils.isEmpty(placeName)) {
                    message = getString(R.string.you_checked_in_at_address, placeName);
                } else if (!TextUtils.isEmpty(placeAddress)) {
                    message = getString(R.string.you_checked_in_at_address, placeAddress);
                } else {
                    message = getString(R.string.you_checked_in);
                }
            } else {
                message = getString(R.string.checkin_failed);
            }
            // The toast is posted to the main Looper because onHandleIntent runs on the service's
            // worker thread, which the service stops once its work is done.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BatteryUtils.makeToast(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Builds form parameters by hand instead of a request model, and includes an optional field
     * only when it was supplied.
     */
    private void checkInMember(Intent intent) {
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        String memberId = intent.getStringExtra(EXTRA_MEMBER_ID);
        String placeName = intent.getStringExtra(EXTRA_PLACE_NAME);
        String placeSource = intent.getStringExtra(EXTRA_PLACE_SOURCE);
        String placeId = intent.getStringExtra(EXTRA_PLACE_ID);
        double userLatitude = intent.getDoubleExtra(EXTRA_USER_LATITUDE, 0d);
        double userLongitude = intent.getDoubleExtra(EXTRA_USER_LONGITUDE, 0d);
        LatLng placeLatLng = intent.getParcelableExtra(EXTRA_PLACE_LATLNG);
        String placeAddress = intent.getStringExtra(EXTRA_PLACE_ADDRESS);
        ArrayList<Integer> placeTypes = intent.getIntegerArrayListExtra(EXTRA_PLACE_TYPES);
        int priceLevel = intent.getIntExtra(EXTRA_PLACE_PRICE_LEVEL, -1);
        String website = intent.getStringExtra(EXTRA_PLACE_WEBSITE);
        boolean withToast = intent.getBooleanExtra(EXTRA_WITH_TOAST, false);

        if (TextUtils.isEmpty(circleId) || TextUtils.isEmpty(memberId)) {
            Preconditions.fail();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", memberId);
        // The name is sent whenever it is non-null, even when it is empty. Source and id are sent
        // only when they are non-empty.
        if (placeName != null) {
            params.put("name", placeName);
        }
        if (!TextUtils.isEmpty(placeSource)) {
            params.put("source", placeSource);
        }
        if (!TextUtils.isEmpty(placeId)) {
            params.put("source_id", placeId);
        }
        // The user coordinates are always sent, as 0.0 when the extras are absent.
        params.put("user_latitude", String.valueOf(userLatitude));
        params.put("user_longitude", String.valueOf(userLongitude));
        if (placeLatLng != null) {
            params.put("latitude", String.valueOf(placeLatLng.latitude));
            params.put("longitude", String.valueOf(placeLatLng.longitude));
        }
        if (!TextUtils.isEmpty(placeAddress)) {
            params.put("address", placeAddress);
        }
        if (placeTypes != null) {
            // Types become indexed keys; for example, [5, 9] gives types[0]=5 and types[1]=9.
            for (int i = 0; i < placeTypes.size(); i++) {
                params.put(String.format("types[%d]", i), String.valueOf(placeTypes.get(i)));
            }
        }
        // The -1 default means no price level was supplied, so negative values are left out.
        if (priceLevel >= 0) {
            params.put("price_level", String.valueOf(priceLevel));
        }
        if (website != null) {
            params.put("website", website);
        }

        Call<Void> call = Life360Platform.getInterface(this).memberCheckin(circleId, params);
        Response<Void> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            // Ignore.
        }

        boolean success = response != null && response.isSuccessful();

        // Unlike checkInPlace, nothing is broadcast through MessagingCleaner here, and only the
        // success or failure event is tracked.
        if (success) {
            Analytics.trackEvent("namelocation-success");
            UpdateService.requestActiveCircle(this, null);
        } else {
            Analytics.trackEvent("namelocation-fail");
        }

        if (withToast) {
            // Member check-in uses fixed messages, with no place name in the text.
            final String message;
            if (success) {
                message = getString(R.string.location_added);
            } else {
                message = getString(R.string.server_fail);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BatteryUtils.makeToast(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
