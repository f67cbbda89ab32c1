/*
 * Lets the user pick a nearby place for a check-in. It shows a loading text, finds a location for
 * the current circle, then queries a places content provider on a background task and feeds the
 * rows into a RecyclerView adapter. The location comes from the fused location API once its client
 * reports back, falling back to the signed-in user's own location stored in the circle. The client
 * connects in onStart and disconnects in onStop, while circle observers are subscribed in onResume
 * and dropped in onPause. refreshPlaces is the shared point where location and circle id meet.
 */
package com.miritec.android.checkin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Subscription;

public class CheckinPlacePickerActivity extends NewBaseFragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private RecyclerView recyclerView;

    PlacesAdapter adapter;

    private TextView loadingText;

    private GoogleApiClient apiClient;

    private boolean connected;

    // Circle members data:
    String circleId;
    /**
     * Signed-in user's own location taken from the circle data; refreshPlaces uses it only when no
     * fused fix is held.
     */
    MapLocation circleLocation;
    /**
     * Fused-location fix from onConnected; refreshPlaces prefers it over circleLocation.
     */
    private MapLocation lastLocation;

    /**
     * Rows currently shown; setPlaces replaces the whole list.
     */
    private ArrayList<Place> places = new ArrayList<>();

    private MapLocation.AddressUpdateListener addressListener;

    private Subscription placesSubscription;
    private Subscription circleSubscription;

    public static Intent newIntent(Context context) {
        return new Intent(context, CheckinPlacePickerActivity.class);
    }

    /**
     * Columns requested from the places provider; queryPlaces reads each one back by name, so a
     * rename here has to be matched there.
     */
    private static final String[] PLACE_COLUMNS = new String[] {
            "source",
            "source_id",
            "selection_type",
            "name",
            "address",
            "latitude",
            "longitude",
            "types",
            "priceLevel",
            "website"
    };


    public static class Place {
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

    // Lets classes outside this one resolve the member location of a circle.
    static MapLocation access$2800(CheckinPlacePickerActivity activity, Circle circle) {
        // Delegates to findMemberLocation, which also sets circleId as a side effect when a valid
        // location is found.
        return activity.findMemberLocation(circle);
    }

    /**
     * Returns the current user's location within the given circle, or null if the circle is null,
     * the user isn't a member, or the member has no valid location; circleId is updated only in
     * the success case.
     */
    private MapLocation findMemberLocation(Circle circle) {
        MapLocation mapLocation = null;

        if (circle != null) {
            FamilyMember member = circle.getFamilyMember(
                    SessionManager.getInstance(this).getUserId());

            if (member != null && member.getLocation() != null &&
                    member.getLocation().hasValidLocation()) {
                this.circleId = circle.getId();
                mapLocation = member.getLocation();
            }
        }
        return mapLocation;
    }

    /**
     * Does nothing unless both a location and a circle id exist. Starting the load task before the
     * adapter exists works because its result is delivered on the main thread after this method
     * returns, when adapter is already set.
     */
    private void showPlaces(MapLocation mapLocation) {
        if (mapLocation != null && !TextUtils.isEmpty(circleId)) {

            PlacesLoadTask loadTask = new PlacesLoadTask(circleId, mapLocation);
            loadTask.execute(new Void[0]);

            loadingText.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            // Each call builds a new adapter around the current list, so a later refreshPlaces
            // discards the old one.
            adapter = new PlacesAdapter(this, places, mapLocation, circleId);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);

            // When the location has no resolved address yet, an address lookup is started and an
            // AddressUpdateHandler is handed this location.
            if (TextUtils.isEmpty(mapLocation.address1)) {
                addressListener = createAddressListener(mapLocation);
                mapLocation.startAddressUpdate(this, addressListener);
            }
        }
    }

    private void setPlaces(ArrayList<Place> places) {
        // A null list, which queryPlaces returns when the provider gives no cursor, leaves the
        // previous places on screen.
        if (places != null) {
            this.places = places;
            adapter.setPlaces(places);
        }
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute cast between Object and the typed methods
     * below.
     */
    private class PlacesLoadTask extends AsyncTask {

        private final String circleId;
        private final MapLocation location;

        public PlacesLoadTask(String circleId, MapLocation location) {
            this.circleId = circleId;
            this.location = location;
        }

        protected ArrayList<Place> queryPlaces(Void... params) {
            // Do a query in content provider:
            Uri uri = PlacesProvider.getPlacesUri(
                    this.circleId,
                    this.location);
            Cursor cursor = getContentResolver().query(uri,
                    PLACE_COLUMNS,
                    null,
                    null,
                    null);

            // A null cursor yields null rather than an empty list, and setPlaces then ignores it.
            if (cursor == null) {
                return null;
            }

            ArrayList<Place> places = new ArrayList<>();
            while (cursor.moveToNext()) {

                String source = cursor.getString(cursor.getColumnIndex("source"));
                String sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
                String selectionType = cursor.getString(cursor.getColumnIndex("selection_type"));

                String name = cursor.getString(cursor.getColumnIndex("name"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                // Types are stored as a JSON array of ints, so "[7,12]" becomes a list of 7 and
                // 12; an empty or missing string gives an empty list.
                String typesStr = cursor.getString(cursor.getColumnIndex("types"));
                ArrayList<Integer> types = new ArrayList<>();
                if (!TextUtils.isEmpty(typesStr)) {
                    try {
                        JSONArray typesJson = new JSONArray(typesStr);
                        for (int i = 0; i < typesJson.length(); i++) {
                            types.add(typesJson.getInt(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                int priceLevel = cursor.getInt(cursor.getColumnIndex("priceLevel"));
                String website = cursor.getString(cursor.getColumnIndex("website"));

                // Rows lacking any of source, source id, selection type or name are dropped;
                // address, website and the numeric fields are not checked.
                if (!TextUtils.isEmpty(source) &&
                        !TextUtils.isEmpty(sourceId) &&
                        !TextUtils.isEmpty(selectionType) &&
                        !TextUtils.isEmpty(name)) {
                    Place place = new Place();
                    place.source = source;
                    place.sourceId = sourceId;
                    place.selectionType = selectionType;

                    place.name = name;
                    place.address = address;
                    place.latitude = latitude;
                    place.longitude = longitude;
                    place.types = types;
                    place.priceLevel = priceLevel;
                    place.website = website;

                    places.add(place);
                }
            }
            cursor.close();
            return places;
        }

        public void deliverResult(ArrayList<Place> places) {
            setPlaces(places);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // showPlaces calls execute with a Void[], so this cast holds for that caller.
            return queryPlaces((Void[]) params);
        }

        @Override
        public void onPostExecute(Object o) {
            deliverResult((ArrayList<Place>) o);
        }
    }

    private MapLocation.AddressUpdateListener createAddressListener(final MapLocation mapLocation) {
        return new AddressUpdateHandler(this, mapLocation);
    }

    /**
     * Picks a location only after the API client has answered: the fused fix first, then the
     * circle location. For example, connected with lastLocation null and circleLocation set shows
     * places around the user's stored circle position. Before any answer, or without a circle id,
     * nothing happens.
     */
    final void refreshPlaces() {
        if (!TextUtils.isEmpty(circleId)) {

            MapLocation location = null;

            if (connected && lastLocation != null) {
                location = lastLocation;
            } else if (connected && circleLocation != null) {
                location = circleLocation;
            }

            if (location != null) {
                showPlaces(location);
            }
        }
    }

    private void subscribeCircle() {
        // Observes the circle only when onCreate found no circle id; the subscription lasts until
        // onPause.
        if (TextUtils.isEmpty(circleId)) {
            circleSubscription = CircleDataManager.getInstance(this)
                    .observeCircle()
                    .a(new CircleSuccessAction(this))
                    .a(new CircleErrorAction(this));
        }
    }

    final void unsubscribeCircle() {
        if (circleSubscription != null && !circleSubscription.isUnsubscribed()) {
            circleSubscription.unsubscribe();
        }
    }

    private void subscribePlaces() {
        // Observes the circle only while no location at all is known; onConnected drops this
        // subscription once a fused fix arrives.
        if (circleLocation == null && lastLocation == null) {
            placesSubscription = CircleDataManager.getInstance(this)
                    .observeCircle()
                    .a(new PlacesSuccessAction(this))
                    .a(new PlacesErrorAction(this));
        }
    }

    final void unsubscribePlaces() {
        if (placesSubscription != null && !placesSubscription.isUnsubscribed()) {
            placesSubscription.unsubscribe();
        }
    }

    private void showLoading() {
        loadingText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
    }


    @Override
    public int getLayout() {
        return R.layout.activity_checkin_place_picker;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may return null, in which case refreshPlaces falls back to
        // circleLocation.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        connected = true;

        if (location != null) {
            unsubscribePlaces();
            lastLocation = new MapLocation(location);
        }

        refreshPlaces();
    }


    /**
     * Failure and suspension still set connected, so refreshPlaces can use circleLocation instead
     * of waiting for a fix.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = true;
        refreshPlaces();
    }

    @Override
    public void onConnectionSuspended(int i) {
        connected = true;
        refreshPlaces();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.track("checkin-placepicker");

        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingText = (TextView) findViewById(R.id.txt_loading);

        // circleLocation may stay null here while circleId is still set from the current circle.
        Circle circle = CircleDataManager.getInstance(this).getCurrentCircle();
        if (circle != null) {
            this.circleLocation = findMemberLocation(circle);
            this.circleId = CircleDataManager.getInstance(this).getCurrentCircle().getId();
        }

        // The list stays hidden until showPlaces runs from refreshPlaces.
        showLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both subscriptions are dropped on pause and recreated in onResume, each subject to its
        // own condition.
        unsubscribeCircle();
        unsubscribePlaces();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeCircle();
        subscribePlaces();
    }

    @Override
    protected void onStart() {
        // Connecting here leads to onConnected or a failure callback, each of which calls
        // refreshPlaces.
        apiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

}
