/*
 * Lets the user pick a nearby place to check in at, or to name a location, by first settling on
 * one location and then listing candidate places around it. onCreate chooses between naming a
 * location passed in the intent and waiting for a live one. In the waiting case a location client
 * and two circle subscriptions fill shared fields (fix, circle id, member), and each of those
 * callbacks funnels into updateLocation. updateLocation picks a location through resolveLocation
 * and, once one exists, submitLocation builds the list adapter and starts RequestCheckinTask. That
 * task loads places from the network or, offline, from a content provider, and hands them to the
 * adapter on the main thread.
 */
package com.miritec.android.places.checkin;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NetworkUtils;
import com.miritec.utils360.stream.MemberChangeStream;
import com.miritec.utils360.checks.Preconditions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as both the connection listener and the failure listener for the location
 * client, so connected, suspended and failed outcomes all end in updateLocation.
 */
public class CheckinPlacePickerActivity extends NewBaseFragmentActivity implements
   GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

   /**
    * Projection for the offline nearby-places query; the names must match the column names read
    * back in RequestCheckinTask.
    */
   private static final String[] PLACE_COLUMNS =
      new String[] {
         "source",
         "source_id",
         "selection_type",
         "name",
         "address",
         "latitude",
         "longitude",
         "types",
         "priceLevel",
         "website"};

   private RecyclerView recyclerView;
   private CheckinAdapter checkinAdapter;
   private TextView loadingText;
   private GoogleApiClient googleApiClient;
   private Disposable circleSubscription;
   private Disposable circleIdSubscription;
   private String circleId;
   private String otherMemberId;
   private FamilyMember checkinMember;
   /**
    * Last loaded place list; a later submitLocation passes it to the new adapter, so a rebuilt
    * list starts with the places already fetched.
    */
   private ArrayList<PlaceSelection> places = new ArrayList<PlaceSelection>();
   private ArrayList<String> receiverIds;
   /**
    * Set once the location client has connected with permission, been suspended or failed; until
    * then CHECKIN mode does not fall back to the member's stored location.
    */
   private boolean locationCallbackDone;
   /**
    * Last known device fix from the location client; stays null when none was available.
    */
   private MapLocation deviceLocation;
   /**
    * Location passed in through the intent; non-null selects NAME_HISTORY_LOCATION and skips the
    * location client and the circle subscriptions.
    */
   private MapLocation historyLocation;
   private MapLocation.AddressUpdateListener addressListener;

   /**
    * CHECKIN is chosen when the member is the current user, NAME_LOCATION when the member is
    * someone else, and NAME_HISTORY_LOCATION when a location came in the intent.
    */
   public enum CheckinMode {
      CHECKIN, NAME_LOCATION, NAME_HISTORY_LOCATION
   }

   /**
    * Cached by getMode once resolved; null means not decided yet.
    */
   private CheckinMode mode;


   /**
    * Launches the picker for a check-in; receiverIds reach the adapter only in the non-history
    * modes.
    */
   public static void start(Context context, String source, ArrayList<String> receiverIds) {
      Intent startIntent = CheckinPlacePickerActivity.createIntent(context, source);
      startIntent.putExtra("EXTRA_RECEIVER_ID", receiverIds);
      context.startActivity(startIntent);
   }

   /**
    * Carries no member id, so findCheckinMember later substitutes the signed-in user's id, and the
    * mode becomes CHECKIN once that member is found.
    */
   public static Intent createIntent(Context context, String source) {
      Intent intent = new Intent(context, CheckinPlacePickerActivity.class);
      if (!TextUtils.isEmpty(source)) {
         ActivityTracker.putSource(intent, source);
      }
      return intent;
   }

   /**
    * The LocationExtra puts the activity in NAME_HISTORY_LOCATION mode; onCreate then looks up
    * familyMemberId in the active circle directly, without the validity checks of
    * findCheckinMember. No source is attached.
    */
   public static Intent createIntent(Context context, MapLocation mapLocation, String familyMemberId) {
      Intent intent = new Intent(context, CheckinPlacePickerActivity.class);
      if (mapLocation != null) {
         intent.putExtra("LocationExtra", mapLocation);
      }
      intent.putExtra("CheckinPlacePickerActivity.EXTRA_OTHER_FAMILY_MEMBER_ID", familyMemberId);
      return intent;
   }

   /**
    * An empty familyMemberId is reported through Preconditions.fail, shown as a toast, and
    * answered with the main map intent instead of this picker, so callers still get an intent to
    * start.
    */
   public static Intent createIntent(
      Context context,
      String source,
      String familyMemberId) {
      Intent intent;
      if (TextUtils.isEmpty(familyMemberId)) {
         Preconditions.fail();
         Toast.makeText(context, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
         intent = MainMapActivity.createMainMapIntent(context);
      } else {
         intent = CheckinPlacePickerActivity.createIntent(context, source);
         intent.putExtra("CheckinPlacePickerActivity.EXTRA_OTHER_FAMILY_MEMBER_ID", familyMemberId);
      }
      return intent;
   }

   /**
    * historyLocation must be read before the client is built and before the member lookup, because
    * both branch on it; the views must be found before showLoading or updateLocation touch them.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Analytics.trackEvent("checkin-placepicker");

      historyLocation = getIntent().getParcelableExtra("LocationExtra");
      if (historyLocation == null) {
         // we're checking in and not updating a history location
         googleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
      loadingText = (TextView) findViewById(R.id.txt_loading);

      otherMemberId = getIntent().getStringExtra("CheckinPlacePickerActivity.EXTRA_OTHER_FAMILY_MEMBER_ID");
      receiverIds = getIntent().getStringArrayListExtra("EXTRA_RECEIVER_ID");

      // With no active circle, the member and circle id stay unset and are filled later by the
      // circle subscriptions started in onResume.
      Circle circle = CircleManager.getInstance(this).getActiveCircle();
      if (circle != null) {
         if (historyLocation != null && !TextUtils.isEmpty(otherMemberId)) {
            checkinMember = circle.getFamilyMember(otherMemberId);
         } else {
            // findCheckinMember may finish the activity here if the circle has members but none
            // match the id.
            checkinMember = findCheckinMember(circle);
         }
         circleId = circle.getId();
      }

      // A history location is already known, so the list can be built at once; otherwise the
      // loading text shows until a location callback or a circle emission arrives.
      if (historyLocation != null) {
         setupActionBar();
         updateLocation();
      } else {
         showLoading();
      }
   }

   /**
    * Called again on each updateLocation so the title can follow the mode once the member is
    * resolved.
    */
   private void setupActionBar() {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null && getMode() != CheckinMode.CHECKIN) {
         actionBar.setTitle(R.string.name_this_location);
      }
   }

   /**
    * Resolves the mode lazily and caches it only once non-null. For example, before the circle
    * delivers the member it returns null, so the lifecycle checks against NAME_HISTORY_LOCATION
    * still pass and the client and subscriptions start; after findCheckinMember returns the
    * current user it settles on CHECKIN for good.
    */
   private CheckinMode getMode() {
      if (mode == null) {
         if (historyLocation != null) {
            mode = CheckinMode.NAME_HISTORY_LOCATION;
         } else if (checkinMember == null){
            mode = null;
         } else if (checkinMember.isCurrentUser(this)) {
            mode = CheckinMode.CHECKIN;
         } else {
            mode = CheckinMode.NAME_LOCATION;
         }
      }
      return mode;
   }

   @Override
   public int getLayout() {
      return R.layout.activity_checkin_place_picker;
   }

   @Override
   protected void onStart() {
      if (getMode() != CheckinMode.NAME_HISTORY_LOCATION) {
         // the location client is only built when no history location was passed
         googleApiClient.connect();
      }
      super.onStart();
   }

   /**
    * Mirrors onStart, so the client is connected only while the activity is started.
    */
   @Override
   public void onStop() {
      if (getMode() != CheckinMode.NAME_HISTORY_LOCATION) {
         googleApiClient.disconnect();
      }
      super.onStop();
   }

   /**
    * Subscriptions are recreated on every resume and disposed in onPause; each subscribe method
    * does nothing if its value is already known.
    */
   @Override
   public void onResume() {
      super.onResume();
      if (getMode() != CheckinMode.NAME_HISTORY_LOCATION) {
         // we only need to wait for the checkin member if we are checking in or naming a family
         // member's location
         subscribeToCircleId();
         subscribeToCircle();
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      if (getMode() != CheckinMode.NAME_HISTORY_LOCATION) {
         unsubscribeCircleId();
         unsubscribeCircle();
      }

      BatteryUtils.hideKeyboard(this, recyclerView.getWindowToken());
   }

   /**
    * Without fine or coarse permission this callback does nothing and leaves locationCallbackDone
    * false, so CHECKIN mode keeps waiting.
    */
   @Override
   public void onConnected(Bundle connectionHint) {
      if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
         Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

         // Marked done even when the fix is null, so resolveLocation can fall back to the member's
         // stored location.
         locationCallbackDone = true;

         if (lastLoc != null) {
            // With a device fix the circle is only still needed while the member is unknown.
            if (checkinMember != null) {
               unsubscribeCircle();
            }
            deviceLocation = new MapLocation(lastLoc);
         }

         updateLocation();
      }
   }

   @Override
   public void onConnectionSuspended(int cause) {
      // Counts as a finished callback, so the member's stored location can be used now or after a
      // later circle emission.
      locationCallbackDone = true;
      updateLocation();
   }

   /**
    * Treated the same as a suspension: the check-in falls back to the member's stored location if
    * it is valid.
    */
   @Override
   public void onConnectionFailed(ConnectionResult result) {
      locationCallbackDone = true;
      updateLocation();
   }

   /**
    * Can be called any number of times; it submits only when resolveLocation returns a location,
    * and each such call starts a new request and a new adapter.
    */
   private void updateLocation() {
      MapLocation location = resolveLocation();
      setupActionBar();
      if (location != null) submitLocation(location);
   }

   /**
    * Picks the location by mode. In CHECKIN after onConnected with a fix, deviceLocation wins; if
    * the fix was null but the member's location is valid, the stored location is used; before any
    * location callback it returns null. NAME_LOCATION uses the member's stored location without
    * waiting for the client.
    */
   private MapLocation resolveLocation() {
      MapLocation location = null;
      if (getMode() == CheckinMode.NAME_HISTORY_LOCATION) {
         location = historyLocation;
      } else {
         if (checkinMember != null) {
            if (getMode() == CheckinMode.NAME_LOCATION) {
               location = checkinMember.getLocation();
            } else if (locationCallbackDone && deviceLocation != null) {
               location = deviceLocation;
            } else if (locationCallbackDone && checkinMember.hasValidLocation()) {
               location = checkinMember.getLocation();
            }
         }
      }
      return location;
   }

   /**
    * Waits for the first circle emission with a non-empty id, stores it, retries updateLocation,
    * then disposes itself; skipped when onCreate or findCheckinMember already set circleId.
    */
   private void subscribeToCircleId() {
      if (TextUtils.isEmpty(circleId)) {
         circleIdSubscription = CircleManager.getInstance(this).getCircleObservable()
            .filter(new Predicate<MemberChangeStream.ApiResult<Circle>>() {
               @Override
               public boolean test(MemberChangeStream.ApiResult<Circle> result) throws Exception {
                  return !TextUtils.isEmpty(result.getData().getId());
               }
            })
            .subscribe(new Consumer<MemberChangeStream.ApiResult<Circle>>() {
               @Override
               public void accept(MemberChangeStream.ApiResult<Circle> result)
                  throws Exception {
                  circleId = result.getData().getId();
                  updateLocation();
                  unsubscribeCircleId();
               }
            });
      }
   }

   private void unsubscribeCircleId() {
      if (circleIdSubscription != null && !circleIdSubscription.isDisposed()) {
         circleIdSubscription.dispose();
      }
   }

   /**
    * Only emissions for which findCheckinMember yields a member pass the filter; the accepted one
    * sets checkinMember, retries updateLocation and disposes the subscription.
    */
   private void subscribeToCircle() {
      // wait for the circle only while no member is known
      if (checkinMember == null) {
         circleSubscription = CircleManager.getInstance(this).getCircleObservable()
            .filter(new Predicate<MemberChangeStream.ApiResult<Circle>>() {
               @Override
               public boolean test(MemberChangeStream.ApiResult<Circle> apiResult)
                  throws Exception {
                  // The filter runs findCheckinMember for its side effects too: it may set
                  // circleId, replace an empty otherMemberId, or toast and finish the activity.
                  return findCheckinMember(apiResult.getData()) != null;
               }
            })
            .subscribe(new Consumer<MemberChangeStream.ApiResult<Circle>>() {
               @Override
               public void accept(MemberChangeStream.ApiResult<Circle> result)
                  throws Exception {
                  // Looked up again because the filter's result is not passed on to the consumer.
                  checkinMember = findCheckinMember(result.getData());
                  updateLocation();
                  unsubscribeCircle();
               }
            });
      }
   }

   private void unsubscribeCircle() {
      if (circleSubscription != null && !circleSubscription.isDisposed()) {
         circleSubscription.dispose();
      }
   }

   /**
    * Returns the member only if it is in the circle and is either the current user or has a valid
    * stored location, and then also records the circle id. A member missing from a non-empty
    * circle shows an error and finishes the activity. A member missing from an empty circle, or
    * another member without a valid location, just yields null, so the subscription keeps waiting.
    */
   private FamilyMember findCheckinMember(Circle circle) {
      FamilyMember member = null;
      if (circle != null) {
         if (TextUtils.isEmpty(otherMemberId)) {
            // if family member id isn't set to anything, fall back to current user
            otherMemberId = SessionManager.getInstance(this).getUserId();
         }
         FamilyMember familyMember = circle.getFamilyMember(otherMemberId);

         if (circle.getFamilyMembers().size() != 0 && familyMember == null) {
            Toast.makeText(this, R.string.generic_processing_error, Toast.LENGTH_SHORT).show();
            finish();
         } else {
            if (familyMember != null && (familyMember.isCurrentUser(this)
               || (familyMember.getLocation() != null && familyMember.getLocation().isValid()))) {
               circleId = circle.getId();
               member = familyMember;
            }
         }
      }
      return member;
   }

   /**
    * Requires a member, a location and a circle id; the same three conditions are tested again
    * below before any work is done.
    */
   private void submitLocation(MapLocation location) {
      Preconditions.checkNotNull(checkinMember);
      Preconditions.checkNotNull(location);
      Preconditions.checkFalse(TextUtils.isEmpty(circleId));
      CheckinMode currentMode = getMode();
      if (checkinMember != null && location != null && !TextUtils.isEmpty(circleId)) {
         if (currentMode != CheckinMode.CHECKIN) {
            Analytics.trackEvent("namelocation-picker");
         }
         // The task starts before the adapter exists, but its onPostExecute runs on the main
         // thread only after this method returns, so checkinAdapter is set by then.
         new RequestCheckinTask(circleId, location).execute();
         loadingText.setVisibility(View.INVISIBLE);
         recyclerView.setVisibility(View.VISIBLE);
         // Only the history mode passes the mode to the adapter; the other modes pass receiverIds
         // instead.
         if (currentMode == CheckinMode.NAME_HISTORY_LOCATION) {
            checkinAdapter =
               new CheckinAdapter(this, places, location, circleId, checkinMember, currentMode);
         } else {
            checkinAdapter =
               new CheckinAdapter(this, places, location, circleId, checkinMember, receiverIds);
         }
         recyclerView.setHasFixedSize(false);
         recyclerView.setLayoutManager(new LinearLayoutManager(this));
         recyclerView.setAdapter(checkinAdapter);

         // When the location has no address, one is requested and delivered through the listener,
         // which the field keeps referenced.
         if (TextUtils.isEmpty(location.getAddress())) {
            addressListener = createAddressListener(location);
            location.requestAddress(this, addressListener);
         }
      }
   }

   private void showLoading() {
      loadingText.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.INVISIBLE);
   }

   /**
    * The list may be null when the offline query returned no cursor; it is handed to the adapter
    * as is and kept for later adapters.
    */
   private void showPlaces(ArrayList<PlaceSelection> placeList) {
      checkinAdapter.setPlaces(placeList);
      places = placeList;
   }

   /**
    * Copies baseLocation before setting the address, so the location object shared with the
    * adapter and the task is not changed; the copy then replaces the adapter's location.
    */
   private MapLocation.AddressUpdateListener createAddressListener(final MapLocation baseLocation) {
      return new MapLocation.AddressUpdateListener() {
         @Override
         public void onAddressUpdate(String address) {
            MapLocation mapLocation = new MapLocation(baseLocation);
            mapLocation.address1 = address;
            checkinAdapter.setLocation(mapLocation);
         }
      };
   }

   /**
    * One candidate place as shown in the list, filled from either a PlaceInfo or a cursor row.
    */
   public static class PlaceSelection {
      public String source;
      public String sourceId;
      public String selectionType;
      public String name;
      public String address;
      public double latitude;
      public double longitude;
      public ArrayList<Integer> types;
      public int priceLevel;
      public String website;
   }

   /**
    * Loads candidate places for one circle and location off the main thread. Online it returns a
    * list, possibly empty; offline it returns null when the provider gives no cursor.
    */
   private class RequestCheckinTask extends AsyncTask<Void, Void, ArrayList<PlaceSelection>> {

      private final String circleId;
      private final MapLocation location;

      public RequestCheckinTask(String circleId, MapLocation location) {
         this.circleId = circleId;
         this.location = location;
      }

      @Override
      protected ArrayList<PlaceSelection> doInBackground(Void... params) {
         ArrayList<PlaceSelection> placeList = new ArrayList<PlaceSelection>();
         // The network fetch is used whenever a network is available; the local provider is
         // queried only without one.
         if (NetworkUtils.isNetworkAvailable(CheckinPlacePickerActivity.this)) {
            List<PlaceInfo> places = null;
            try {
               places =
                  PlacesProvider.fetchPlatformPlaces(CheckinPlacePickerActivity.this, circleId,
                     location.getLatitude(),
                     location.getLongitude());
            } catch (ApiException apiException) {
               // On an API error the failure is logged and places stays null, so an empty list is
               // returned rather than null.
               String message =
                  "Exception getting Life360 places: " + apiException.toString() + " Status: "
                     + apiException.getStatus();
               Logger.d("CheckinPlacePickerActivity", message);
            }

            if (places != null) {
               for (PlaceInfo place : places) {
                  String source = place.getSource();
                  String sourceId = place.getSourceId();
                  String selectionType = place.getSelectionType();
                  String name = place.getName();
                  // Places missing any of source, sourceId, selectionType or name are dropped;
                  // address, website and types may be empty or null.
                  if (!TextUtils.isEmpty(source)
                     && !TextUtils.isEmpty(sourceId)
                     && !TextUtils.isEmpty(selectionType)
                     && !TextUtils.isEmpty(name)) {
                     String address = place.getAddress();
                     double latitude = place.getLatitude();
                     double longitude = place.getLongitude();
                     ArrayList<Integer> types = null;
                     if (place.getTypes() != null) {
                        // A new list is built so the selection does not share the PlaceInfo's
                        // list; null types stay null.
                        types = new ArrayList<Integer>(place.getTypes());
                     }
                     int priceLevel = place.getPriceLevel();
                     String website = place.getWebsite();
                     // valid place goes into the list
                     PlaceSelection selection = new PlaceSelection();
                     selection.source = source;
                     selection.sourceId = sourceId;
                     selection.selectionType = selectionType;
                     selection.name = name;
                     selection.address = address;
                     selection.latitude = latitude;
                     selection.longitude = longitude;
                     selection.types = types;
                     selection.priceLevel = priceLevel;
                     selection.website = website;

                     placeList.add(selection);
                  }
               }
            }
         } else {
            // Offline, the nearby URI is built from the circle id and the location.
            Uri uri = PlacesProvider.buildNearbyUri(circleId, location);
            Cursor c = getContentResolver().query(uri, PLACE_COLUMNS, null, null, null);
            if (c != null) {
               while (c.moveToNext()) {
                  String source = c.getString(c.getColumnIndex("source"));
                  String sourceId =
                     c.getString(c.getColumnIndex("source_id"));
                  String selectionType =
                     c.getString(c.getColumnIndex("selection_type"));
                  String name = c.getString(c.getColumnIndex("name"));
                  String address =
                     c.getString(c.getColumnIndex("address"));
                  double latitude =
                     c.getDouble(c.getColumnIndex("latitude"));
                  double longitude =
                     c.getDouble(c.getColumnIndex("longitude"));
                  String typesJSONStr =
                     c.getString(c.getColumnIndex("types"));
                  // Offline types are never null: a missing or empty string leaves an empty list,
                  // and "[3,7]" gives [3, 7]. If reading fails midway, integers added before the
                  // failing element are kept.
                  ArrayList<Integer> types = new ArrayList<Integer>();
                  if (!TextUtils.isEmpty(typesJSONStr)) {
                     try {
                        JSONArray jsonArray = new JSONArray(typesJSONStr);
                        for (int i = 0; i < jsonArray.length(); ++i) {
                           types.add(jsonArray.getInt(i));
                        }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
                  }
                  int priceLevel =
                     c.getInt(c.getColumnIndex("priceLevel"));
                  String website =
                     c.getString(c.getColumnIndex("website"));

                  if (!TextUtils.isEmpty(source)
                     && !TextUtils.isEmpty(sourceId)
                     && !TextUtils.isEmpty(selectionType)
                     && !TextUtils.isEmpty(name)) {
                     // valid place goes into the list
                     PlaceSelection selection = new PlaceSelection();
                     selection.source = source;
                     selection.sourceId = sourceId;
                     selection.selectionType = selectionType;
                     selection.name = name;
                     selection.address = address;
                     selection.latitude = latitude;
                     selection.longitude = longitude;
                     selection.types = types;
                     selection.priceLevel = priceLevel;
                     selection.website = website;

                     placeList.add(selection);
                  }
               }
               // Closed only after all rows are read; a cursor with no rows yields an empty list.
               c.close();
            } else {
               // A null cursor makes the result null, not empty.
               placeList = null;
            }
         }
         return placeList;
      }

      @Override
      public void onPostExecute(ArrayList<PlaceSelection> placeList) {
         onPlacesLoaded(placeList);
      }

      /**
       * Runs on the main thread via onPostExecute and passes the result straight to showPlaces.
       */
      public void onPlacesLoaded(ArrayList<PlaceSelection> placeList) {
         showPlaces(placeList);
      }
   }
}
