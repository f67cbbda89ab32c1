/*
 * Builds the table of place alerts, owned by the current user, for each other family member. Once
 * the service connects, the member ids are collected without the current user, and an
 * AddressLookupTask fetches stored alerts and places asynchronously. Each callback sets its loaded
 * flag and calls refreshListIfReady, which waits for both before merging them. The merge pairs
 * each member with one alert per place, reusing a stored alert where one exists and otherwise
 * creating a default with arrival on and departure off. The screen then shows the list or one of
 * two empty-state layouts and hides the progress spinner.
 */
package com.miritec.android.ui.settings;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingListView;
import com.miritec.android.remote.tasks.geofence.AddressLookupTask;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.Strings;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.places.geofences.GeofenceAlert;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.family.AvatarLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlaceAlertsSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, GeofenceListener {

    /**
     * Holds one Pair per other member: the FamilyMember first, then a List of GeofenceAlert with
     * one entry per place, in the order of the places list.
     */
    List memberAlerts = new ArrayList();
    private AddressLookupTask alertsFetcher;
    /**
     * Used as a set of member ids, with each id mapped to itself. It excludes the current user and
     * filters incoming alerts.
     */
    private Map memberIds;

    AvatarLoader avatarLoader;

    private PlaceAlertsAdapter adapter;
    /**
     * Holds stored alerts grouped by member id, each mapping to a Map of place id to
     * GeofenceAlert. Filled by onAlertsReceived.
     */
    private Map /* GeofenceAlert */ alertsByMember = new HashMap();
    private List places = new ArrayList();
    /**
     * Each flag is 0 until its fetch callback sets it to 1, and both are reset to 0 on each
     * service connection. refreshListIfReady acts only when the two match.
     */
    private int placesLoaded = 0;
    private int alertsLoaded = 0;
    PlaceAlertsHelper helper;
    private String myUserId;
    private View noFamilyLayout;
    private View noPlacesLayout;
    private ProgressBar progressSpinner;
    private AmazingListView listView;

    /**
     * These are the values refreshListIfReady compares the two loaded flags against.
     */
    public static int STATE_READY = 1;
    public static int STATE_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Layout.place_alerts_settings);

        // Use a default title when none was passed in.
        if (TextUtils.isEmpty(getIntent().getStringExtra(
                "com.miritec.ui.BACK_TITLE"))) {
            setBackTitle("Alert Options");
        }

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.startSession(this);

        Analytics.trackEvent("placealertssettings");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Analytics.trackEvent("placealertssettings-leaving");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Analytics.endSession(this);
    }

    @Override
    public void onServiceConnected() {
        Logger.info("PlaceAlertsSettingsActivity", "onServiceConnected");
        // Starts from an empty result list and a freshly built id set on each connection, so a
        // reconnect does not add to old entries in memberAlerts.
        memberAlerts = new ArrayList();
        try {
            FamilyService family = getFamilyService();
            myUserId = family.getCurrentUserId();
            memberIds = new HashMap();
            String[] owners = family.getMemberIds();
            for (String member : owners) {
                // Ids are compared ignoring case, so the current user is left out even if the
                // casing differs.
                if (!member.equalsIgnoreCase(myUserId)) memberIds.put(member, member);
            }
        } catch (RemoteException ex) {
            Logger.error("PlaceAlertsSettingsActivity", "Could not get member", ex);
            // Without the member ids nothing else can be built, so the screen shows a toast and
            // closes.
            Toast
                    .makeText(this, "Sorry, we're not able to show your Place alerts list at this time", Toast.LENGTH_LONG)
                    .show();
            this.finish();
            return;
        }
        this.alertsLoaded = 0;
        this.placesLoaded = 0;

        // refreshListIfReady releases and nulls the fetcher after each complete load, so a new one
        // is created for the next connection.
        if (this.alertsFetcher == null) {
            this.alertsFetcher = new AddressLookupTask(this, this);
        }
        // Both requests go out together, and their callbacks may arrive in either order. That is
        // why each callback only sets its flag and defers to refreshListIfReady.
        this.alertsFetcher.fetchAlerts(this.myUserId, false);
        this.alertsFetcher.fetchPlaces(this.myUserId, false);

        // Refresh data
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Runs once from onCreate. The adapter gets the screen density and also serves as the list's
     * item click listener, and the list gets a pinned section header.
     */
    private void initViews() {
        final TextView titleTextView = (TextView) findViewById(Ids.top_bar_title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(Strings.geofence_alerts_settings_title);
        findViewById(Ids.logo).setVisibility(View.GONE);
        findViewById(Ids.comm_bar).setVisibility(View.GONE);
        findViewById(Ids.up_button).setVisibility(View.GONE);
        findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);

        noFamilyLayout = findViewById(Ids.no_family_layout);
        noPlacesLayout = findViewById(Ids.no_places_layout);

        progressSpinner = (ProgressBar) findViewById(Ids.progressBar);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        avatarLoader = new AvatarLoader();

        listView = (AmazingListView) findViewById(Ids.lsComposer);
        listView.setPinnedHeaderView(LayoutInflater.from(this).inflate(Layout.geofence_item_composer_header, listView, false));
        adapter = new PlaceAlertsAdapter(this, this, metrics.density);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        // A cache color hint of 0 makes the list use a transparent cache color while scrolling.
        listView.setCacheColorHint(0);
        adapter.setActivity(this);

        Button btnAddMember = (Button) findViewById(Ids.add_member_button);
        btnAddMember.setOnClickListener(new AddMemberClickListener(this));

        Button btnAddPlace = (Button) findViewById(Ids.add_place_button);
        btnAddPlace.setOnClickListener(new AddPlaceClickListener(this));
    }

    @Override
    public void onItemClick(AdapterView av, View v, int position, long id) {
        // Do nothing on the click.
    }

    @Override
    public void onPlacesReceived(List /* GeofencePlace */ placesList) {
        // Replaces the places list outright; the member list is not built here.
        places = placesList;
        this.placesLoaded = 1;
        refreshListIfReady();
    }

    /**
     * For each member id, builds one Pair and appends it to memberAlerts. Stored alerts for places
     * absent from the places list are dropped. For example, with places A and B and a stored alert
     * only for A, the member's list holds the stored A alert followed by a new B alert with
     * arrival on and departure off. A failed remote lookup is logged and ends the loop, leaving
     * the members built so far.
     */
    private void buildMemberAlerts() {
        try {
            // myUserId is read again so the default alerts get the current owner id.
            myUserId = getFamilyService().getCurrentUserId();
            Iterator it = memberIds.keySet().iterator();
            // for all members as keys
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!key.equalsIgnoreCase(myUserId)) {
                    ArrayList place = new ArrayList();
                    FamilyMember member = getFamilyService().getMember(key);
                    place.add(member);
                    Pair alertSet = new Pair(member, new ArrayList());
                    if (!this.alertsByMember.containsKey(member.getId())) {
                        // No stored alerts for this member: create defaults for every place
                        for (Iterator pit = places.iterator(); pit.hasNext(); ) {
                            GeofencePlace gp = (GeofencePlace) pit.next();
                            GeofenceAlert alert = new GeofenceAlert();
                            alert.setPlaceId(gp.getPlaceId());
                            alert.setArrivalAlert(true);
                            alert.setDepartureAlert(false);
                            alert.setMemberId(member.getId());
                            alert.setOwnerId(this.myUserId);
                            alert.setPlace(gp);
                            ((List) alertSet.second).add(alert);
                        }
                        memberAlerts.add(alertSet);
                    } else {
                        Map alerts = (Map) this.alertsByMember.get(member.getId());
                        if (places != null) {
                            for (Iterator pit = places.iterator(); pit.hasNext(); ) {
                                GeofencePlace gp = (GeofencePlace) pit.next();
                                if (alerts.containsKey(gp.getPlaceId())) {
                                    GeofenceAlert alert = (GeofenceAlert) alerts.get(gp.getPlaceId());
                                    // Stored alerts get the current place object attached before
                                    // they are added.
                                    alert.setPlace(gp);
                                    ((List) alertSet.second).add(alert);
                                } else {
                                    GeofenceAlert alert = new GeofenceAlert();
                                    alert.setPlaceId(gp.getPlaceId());
                                    alert.setArrivalAlert(true);
                                    alert.setDepartureAlert(false);
                                    alert.setMemberId(member.getId());
                                    alert.setOwnerId(this.myUserId);
                                    alert.setPlace(gp);
                                    ((List) alertSet.second).add(alert);
                                }
                            }
                        }
                        memberAlerts.add(alertSet);
                    }
                }
            }
            listView.getAdapter().notifyDataSetChanged();
        } catch (RemoteException e) {
            Logger.error("PlaceAlertsSettingsActivity", "Could complete handling of geofence places result", e);
        } catch (NullPointerException e) {
            Logger.error("PlaceAlertsSettingsActivity", "Could complete handling of geofence places result", e);
        }
    }

    @Override
    public void onAlertsReceived(List /* GeofenceAlert */ alerts) {
        // Alerts for ids not in memberIds, including the current user's own, are skipped. A later
        // alert for the same member and place replaces the earlier one in the inner map. A null
        // list still marks alerts as loaded.
        if (alerts != null) {
            for (Iterator it = alerts.iterator(); it.hasNext(); ) {
                GeofenceAlert nextAlert = (GeofenceAlert) it.next();
                if (this.memberIds.containsKey(nextAlert.getMemberId())) {
                    if (this.alertsByMember.containsKey(nextAlert.getMemberId())) {
                        Map /* GeofenceAlert */ membership = (Map) this.alertsByMember.get(nextAlert.getMemberId());
                        membership.put(nextAlert.getPlaceId(), nextAlert);
                    } else {
                        Map /* GeofenceAlert */ membership = new HashMap();
                        membership.put(nextAlert.getPlaceId(), nextAlert);
                        this.alertsByMember.put(nextAlert.getMemberId(), membership);
                    }
                }
            }
        }
        this.alertsLoaded = 1;
        this.refreshListIfReady();
    }

    @Override
    public void onViolation(GeofenceViolation gv) {
    }


    /**
     * Runs the merge only once both fetches have reported, meaning both flags are 1 or both are 2.
     * Empty states are checked in order: having no other members shows the no-family layout before
     * an empty places list can show the no-places layout.
     */
    private void refreshListIfReady() {
        if ((this.alertsLoaded == 1) && (this.placesLoaded == 1)
                || (this.alertsLoaded == 2) && this.placesLoaded == 2) {
            // The fetcher is released and dropped before building, so onServiceConnected creates a
            // fresh one next time.
            this.alertsFetcher.release();
            this.alertsFetcher = null;

            this.buildMemberAlerts();
            if (memberIds.isEmpty()) {
                listView.setVisibility(View.GONE);
                noFamilyLayout.setVisibility(View.VISIBLE);
                noPlacesLayout.setVisibility(View.GONE);
            } else if (places.size() == 0) {
                listView.setVisibility(View.GONE);
                noFamilyLayout.setVisibility(View.GONE);
                noPlacesLayout.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                noFamilyLayout.setVisibility(View.GONE);
                noPlacesLayout.setVisibility(View.GONE);
            }

            progressSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The foreground event is tracked only when this screen is on top and getActivityCount
        // returns 0.
        if (isTopActivity(PlaceAlertsSettingsActivity.class) && getActivityCount() == 0) {
            Analytics.trackEvent("apptoforeground");
        }
    }
}
