/*
 * Shows one recorded trip or drive, passed in as a parcelable view model. The screen has a time
 * card and a map with the route polyline, start and end markers and per-event markers; drives
 * without track points also get a crash detection card, a speed and event-count card and, when
 * tagging is on, a spinner for retagging the drive mode. onCreate reads the model, builds the
 * toolbar and cards, subscribes to the model's Rx streams and starts loading. Map details trigger
 * the asynchronous map setup, while events may arrive before or after the map is ready, so they
 * are kept in events and drawn by whichever comes last. Every subscription is added to one
 * CompositeDisposable that onDestroy disposes.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.profile_v2.DriveDetailMapFragment;
import com.miritec.android.map.profile_v2.DriveEventType;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.ColorResolver;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.units.SpeedFormatter;
import com.tomergoldst.tooltips.ToolTip;
import com.tomergoldst.tooltips.ToolTipsManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransitDetailActivity extends NewBaseFragmentActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, ToolTipsManager.TipListener {

    private static final String TAG = "TransitDetailActivity";
    /**
     * Key under which the view model travels as a parcelable extra; createIntent and
     * createPendingIntent write it and onCreate reads it back.
     */
    public static final String EXTRA_TRANSIT_VIEW_MODEL = "EXTRA_TRANSIT_VIEW_MODEL";

    private GoogleMap googleMap = null;
    /**
     * Links each event marker on the map to the event it shows, so info windows, marker clicks and
     * findMarker can go from a marker back to its event. It is cleared and refilled on each marker
     * update.
     */
    private Map<Marker, TransitDetailViewModel.TransitEvent> markerEvents = new HashMap<>();
    /**
     * Latest event list from the model, null until the first non-null emission. It is kept so
     * markers can be drawn once the map is ready and redrawn after a mode change.
     */
    private List<TransitDetailViewModel.TransitEvent> events = null;
    /**
     * Events of the last selected type, sorted by timestamp. selectedIndex points at the one whose
     * info window was shown last, and repeated taps on the same type advance it.
     */
    private List<TransitDetailViewModel.TransitEvent> selectedEvents = new ArrayList<>();
    private int selectedIndex = 0;
    private TransitDetailViewModel viewModel;
    /**
     * Set in onTripDataLoaded; while true, finish also starts the main map.
     */
    private boolean returnToMainMap = false;
    private DriveDetailMapFragment mapFragment;
    @BindView(R.id.scrollView) public ScrollView scrollView;
    @BindView(R.id.main_content_layout)
    public LinearLayout mainContentLayout;
    TransitDetailViewModel.TransitMapDetails mapDetails;
    @BindView(R.id.root_layout) RelativeLayout rootLayout;
    private Toolbar toolbar;
    private Spinner driverTypeSpinner;
    private DriveTypeAdapter driveTypeAdapter;
    private CompositeDisposable disposables;
    /**
     * False until the spinner's first selection callback, which setup triggers, has been
     * swallowed.
     */
    private boolean spinnerInitialized = false;
    private ToolTipsManager toolTipManager;
    /**
     * Non-null while the tagging tooltip is up. onWindowFocusChanged shows a tooltip only when
     * this is null, and dispatchTouchEvent clears it.
     */
    private ToolTip toolTip;
    private TransitTimeCard transitTimeCard;
    private DriveDetailsCard driveDetailsCard;
    private CrashDetectionCard crashDetectionCard;

    private ProgressFragment progressFragment;

    /**
     * Logs whether the page is opened for a drive (no track points) or a trip, then builds an
     * intent that carries the model.
     */
    private static Intent createIntent(Context context, TransitDetailViewModel data) {
        if (!data.hasTrackPoints()) {
            Analytics.logEvent("profile_detail_page", "type", "drive");
        } else {
            Analytics.logEvent("profile_detail_page", "type", "trip");
        }

        Intent intent = new Intent(context, TransitDetailActivity.class);
        intent.putExtra(EXTRA_TRANSIT_VIEW_MODEL, data);
        return intent;
    }

    public static void start(Context context, TransitDetailViewModel data) {
        context.startActivity(createIntent(context, data));
    }

    /**
     * Starting for a result with request code 100 lets the caller receive the intent that
     * switchDriveType sets as the result after a successful retag.
     */
    public static void start(Activity activity, TransitDetailViewModel data) {
        activity.startActivityForResult(createIntent(activity, data), 100);
    }

    /**
     * Builds a back stack with the member's profile screen and its parents below this screen, so
     * navigating back from here leads to the profile.
     */
    public static PendingIntent createPendingIntent(Context context, String circleId,
            String memberId, TransitDetailViewModel data) {
        Intent transitIntent = new Intent(context, TransitDetailActivity.class);
        transitIntent.putExtra(EXTRA_TRANSIT_VIEW_MODEL, data);
        // The trip key as a category makes intents for different trips compare as different.
        // FLAG_UPDATE_CURRENT with request code 0 then replaces only a pending intent for the same
        // trip, instead of overwriting another trip's extras.
        transitIntent.addCategory(data.getTripKey());

        Intent profileIntent = MapIntents.createProfileIntent(context, circleId, memberId);

        return TaskStackBuilder
                .create(context)
                .addNextIntentWithParentStack(profileIntent)
                .addNextIntent(transitIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int getLayout() {
        return R.layout.drive_detailed_card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must precede setupCards, which adds card views to mainContentLayout.
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            viewModel = extras.getParcelable(EXTRA_TRANSIT_VIEW_MODEL);
        }
        markerEvents = new HashMap<>();

        // The order matters: initToolbar and setupCards read viewModel. subscribeToViewModel needs
        // driveDetailsCard from setupCards to listen for event taps. loadTripData adds to the
        // disposables that subscribeToViewModel creates.
        initToolbar();
        setupCards();
        subscribeToViewModel();
        loadTripData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Once disposed, late emissions from the model's streams no longer reach this activity's
        // views.
        if (disposables != null && disposables.size() > 0 && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void finish() {
        // After onTripDataLoaded has run, the main map is started before this screen closes.
        if (returnToMainMap) {
            MainMapActivity.startMainMap(this);
        }

        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The toolTip null check keeps repeated focus changes from stacking tooltips. The tip is
        // anchored to the driver type spinner and laid out inside rootLayout.
        if (viewModel.shouldShowTaggingTooltip(this) && toolTip == null) {
            getWindow().getDecorView().getRootView();

            if (toolTipManager == null) {
                toolTipManager = new ToolTipsManager();
            }

            ToolTip.Builder builder = new ToolTip.Builder(this, driverTypeSpinner, rootLayout,
                    getString(R.string.tagging_tool_tip), 1);
            builder.setAlign(2)
                            .setBackgroundColor(ColorResolver.resolve(this, R.color.main_blueberry_500))
                            .setTextColor(ColorResolver.resolve(this, R.color.neutral_000)).setTextSize(14).setOffsetX(-10)
                            .setElevation(getResources().getDimension(R.dimen.tool_tip_elevation))
                            .setGravity(1);
            toolTip = builder.build();
            toolTipManager.show(toolTip);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch anywhere in the window dismisses the tagging tooltip and records it as shown,
        // so shouldShowTaggingTooltip can stop offering it. The event still goes on to the views.
        if (toolTipManager != null && toolTip != null) {
            toolTipManager.findAndDismiss(driverTypeSpinner);
            viewModel.markTaggingTooltipShown(this);
            toolTip = null;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTipDismissed(View tipView, int anchorViewId, boolean byUser) {
        // Also records the tooltip as shown when the tooltip manager reports a dismissal,
        // including ones that do not pass through dispatchTouchEvent.
        viewModel.markTaggingTooltipShown(this);
    }

    /**
     * Sets the toolbar as the action bar with Up enabled. When trip tagging is on, it also reveals
     * the spinner, fills it with the model's tag modes and sends later user selections to
     * switchDriveType.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.show();
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
            }

            if (viewModel.isTripTagEnabled(this)) {
                driverTypeSpinner = toolbar.findViewById(R.id.driver_type_spinner);
                driverTypeSpinner.setVisibility(View.VISIBLE);

                driveTypeAdapter = new DriveTypeAdapter(this, viewModel.getTagModes());
                driverTypeSpinner.setAdapter(driveTypeAdapter);

                driverTypeSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                    int position, long id) {
                                // The first selection comes from setting up the spinner, not from the user
                                if (spinnerInitialized) {
                                    switchDriveType(position);
                                } else {
                                    spinnerInitialized = true;
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

            }
        }
    }

    /**
     * Driver mode maps to spinner position 0 and any other mode to 1. Setting both the spinner and
     * the adapter keeps them in step with the model, which also puts the spinner back to the
     * model's mode after a failed retag.
     */
    private void syncSpinnerSelection() {
        if (driveTypeAdapter != null && driverTypeSpinner != null) {
            int selectedItem = viewModel.isDriverMode() ? 0 : 1;

            driverTypeSpinner.setSelection(selectedItem);
            driveTypeAdapter.setSelectedPosition(selectedItem);
        }
    }

    /**
     * Asks the model to change the tag mode for the given spinner position. On success the phone
     * count, markers and title are redrawn, because each depends on driver mode, and the new state
     * is set as the activity result. On failure or error a toast is shown. Both paths end by
     * resyncing the spinner to the model's mode.
     */
    private void switchDriveType(int index) {
        disposables.add(
                viewModel.changeTagMode(this, Life360Platform.getInterface(this), index).subscribe(
                        new Consumer<TagResult>() {
                            @Override
                            public void accept(TagResult result) throws Exception {
                                if (result.success) {
                                    if (viewModel.isDriveBehaviorEnabled(TransitDetailActivity.this)) {
                                        driveDetailsCard.updatePhoneCount(viewModel);
                                    }

                                    // Redrawing is needed because phone-use markers are hidden
                                    // when tagging is on and the drive is not in driver mode.
                                    updateMapMarkers(events);
                                    updateTitle();

                                    Intent intent = viewModel.buildResultIntent();
                                    setResult(Activity.RESULT_OK, intent);
                                } else {
                                    Toast.makeText(TransitDetailActivity.this, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
                                }
                                syncSpinnerSelection();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Toast.makeText(
                                        TransitDetailActivity.this,
                                        R.string.plus_generic_error,
                                        Toast.LENGTH_SHORT
                                ).show();
                                syncSpinnerSelection();
                            }
                        }
                )
        );
    }

    /**
     * The title is the trip distance formatted by SpeedFormatter, with flags taken from the
     * track-point and driver-mode state, so it changes when the mode changes. It is set on both
     * the action bar and the toolbar.
     */
    private void updateTitle() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            String title = SpeedFormatter.formatDistance(
                    this,
                    (float) viewModel.getDistance(),
                    !viewModel.hasTrackPoints(),
                    !viewModel.isDriverMode()
            );
            ab.setTitle(title);

            toolbar.setTitle(title);
        }
    }

    /**
     * Inflates the time card first and adds the drive cards only for drives without track points.
     * It then sizes the map from a dp offset: 180 for trips, 220 for drives, so drives get a
     * shorter map below their extra cards.
     */
    private void setupCards() {
        LayoutInflater inflater = getLayoutInflater();
        View tripTimeCard = inflater.inflate(R.layout.transit_details_time_card, null);
        transitTimeCard = new TransitTimeCard(tripTimeCard);
        mainContentLayout.addView(tripTimeCard);

        int mapOffsetDp = 180;

        if (!viewModel.hasTrackPoints()) {
            setupDriveCards(inflater);
            mapOffsetDp = 220;
        }

        setupMapFragment(mapOffsetDp);

        // Posting defers the scroll until after layout, when the content height is known, so the
        // page opens scrolled to the bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * The crash detection view comes from the activity layout rather than being inflated. It is
     * hidden when isPremiumDpLiteEnabled is true but is still bound. The drive details card is
     * inflated and appended below the time card.
     */
    private void setupDriveCards(LayoutInflater inflater) {
        View crashDetectionView = findViewById(R.id.crash_detection_layout);
        if (viewModel.isPremiumDpLiteEnabled(this)) {
            crashDetectionView.setVisibility(View.GONE);
        } else {
            crashDetectionView.setVisibility(View.VISIBLE);
        }
        crashDetectionCard = new CrashDetectionCard(crashDetectionView);
        crashDetectionCard.bind(this, viewModel);

        View driveDetailsCardView = inflater.inflate(R.layout.transit_details_drive_card, null);
        driveDetailsCard = new DriveDetailsCard(driveDetailsCardView);
        mainContentLayout.addView(driveDetailsCardView);
    }

    /**
     * Without the map fragment only an error toast is shown, and mapFragment stays null.
     */
    private void setupMapFragment(int mapOffsetDp) {
        mapFragment = (DriveDetailMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        if (mapFragment == null) {
            Toast.makeText(this,R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
        } else {
            // While the map is touched, the scroll view is told not to intercept, so drags pan the
            // map instead of scrolling the page.
            mapFragment.setOnMapTouchListener(new DriveDetailMapFragment.OnMapTouchListener() {
                @Override
                public void onMapTouch() {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

            View mapView = mapFragment.getView();
            if (mapView != null) {
                ViewGroup.LayoutParams params = mapView.getLayoutParams();
                // The map height is the screen height minus the offset in pixels. For example, on
                // a 1920 px screen where BatteryUtils.dpToPx returns 540 for 180, the map is 1380
                // px tall.
                float mapOffset = BatteryUtils.dpToPx(getResources(), mapOffsetDp);
                params.height = ColorResolver.getScreenHeight(this) - (int) mapOffset;
                mapView.setLayoutParams(params);
            }
        }
    }

    /**
     * Runs on the main thread when the model emits map details. mapDetails is stored before
     * getMapAsync because onMapReady reads it. For drives the speed info and event icons are
     * bound, but events are passed as null, so the counts stay untouched until updateMapMarkers
     * supplies the list.
     */
    private void onMapDetailsLoaded(TransitDetailViewModel.TransitMapDetails details) {
        mapDetails = details;
        mapFragment.getMapAsync(this);

        transitTimeCard.bindTrip(viewModel);

        updateTitle();

        if (!viewModel.hasTrackPoints() && driveDetailsCard != null) {
            driveDetailsCard.bindSpeedInfo(viewModel);
            driveDetailsCard.bindEvents(this, null, viewModel);
            syncSpinnerSelection();
        }
    }

    /**
     * Redraws event markers from scratch; if the map is not ready, it only stores the list for
     * onMapReady to replay. Each event with a location gets at most one marker. With drive
     * behaviour off, markers are locked and have no title. With it on, markers are typed, and
     * phone-use events are skipped when tagging is on and the drive is not in driver mode. A type
     * matching no case keeps icon 0 and gets no marker.
     */
    private void updateMapMarkers(List<TransitDetailViewModel.TransitEvent> transitEvents) {
        if (googleMap != null) {
            // Old markers are removed from the map before the map is cleared, so a redraw leaves
            // no stale markers behind.
            if (!markerEvents.isEmpty()) {
                for (Marker marker : markerEvents.keySet()) {
                    marker.remove();
                }

                markerEvents.clear();
            }

            boolean driveBehavior = viewModel.isDriveBehaviorEnabled(this);

            for (TransitDetailViewModel.TransitEvent event : transitEvents) {
                if (event.getLocation() == null) {
                    continue;
                }

                int iconId = 0;
                int titleId = 0;

                if (!driveBehavior) {
                    iconId = R.drawable.drive_event_locked_marker;
                } else {
                    switch (event.getType()) {
                        case DISTRACTED:
                            if (viewModel.isDriverMode() || !viewModel.isTripTagEnabled(this)) {
                                iconId = R.drawable.drive_event_phone_marker;
                                titleId = R.string.distracted_driving;
                            } else {
                                // continue skips the event entirely, so it has no marker and
                                // findMarker returns null for it.
                                continue;
                            }
                            break;
                        case SPEEDING:
                            iconId = R.drawable.drive_event_speed_marker;
                            titleId = R.string.aggressive_braking;
                            break;
                        case HARD_BRAKING:
                            iconId = R.drawable.drive_event_brake_marker;
                            titleId = R.string.aggressive_braking;
                            break;
                        case RAPID_ACCELERATION:
                            iconId = R.drawable.drive_event_accel_marker;
                            titleId = R.string.aggressive_acceleration;
                            break;
                    }
                }

                if (iconId > 0) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(event.getLocation());
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.icon(
                            BitmapDescriptorFactory.fromBitmap(
                                    ColorResolver.getBitmap(this, iconId)
                            )
                    );
                    if (titleId > 0) {
                        markerOptions.title(getString(titleId));
                    }
                    Marker marker = googleMap.addMarker(markerOptions);
                    markerEvents.put(marker, event);
                }
            }

            // With drive behaviour off, tapping a locked marker opens the upsell. Returning true
            // consumes the tap, so no info window opens and the camera does not move.
            if (!driveBehavior) {
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        TransitDetailViewModel.TransitEvent event = markerEvents.get(marker);

                        if (event != null) {
                            viewModel.actions.showDrivingUpsell(TransitDetailActivity.this);
                        }

                        return true;
                    }
                });

                googleMap.setOnInfoWindowClickListener(this);
            } else {
                // Clearing the click listener restores the map's default of opening the tapped
                // marker's info window.
                googleMap.setOnMarkerClickListener(null);

                if (!markerEvents.isEmpty()) {
                    // Returning null from getInfoWindow keeps the default window frame and takes
                    // its body from getInfoContents, a bubble for the event type. onEventClicked
                    // is reported each time those contents are built.
                    googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker arg0) {
                            return null;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            TransitDetailViewModel.TransitEvent event = markerEvents.get(marker);

                            if (event != null) {
                                viewModel.actions.onEventClicked(TransitDetailActivity.this, event);

                                switch (event.getType()) {
                                    case DISTRACTED:
                                        return createPhoneUsageBubble(event);
                                    case SPEEDING:
                                        return createHighSpeedBubble(event);
                                    case HARD_BRAKING:
                                        return createHardBrakingBubble(event);
                                    case RAPID_ACCELERATION:
                                        return createRapidAccelBubble(event);
                                    default:
                                        break;
                                }
                            }

                            return null;
                        }
                    });

                    googleMap.setOnInfoWindowClickListener(this);
                }
            }

            // Event counts are refreshed from the same list that drew the markers.
            driveDetailsCard.bindEvents(this, transitEvents, viewModel);
        }

        // Stored even when the map is not ready, which lets onMapReady and mode changes draw the
        // markers later.
        events = transitEvents;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        TransitDetailViewModel.TransitEvent event = markerEvents.get(marker);
        viewModel.actions.showEventInfo(this, event.getType());
    }

    /**
     * Reuses one non-cancelable progress dialog. The isAdded check keeps it from being shown
     * again while already up, and hiding before it was ever created does nothing.
     */
    private void showProgress(Boolean loading) {
        if (loading) {
            if (progressFragment == null) {
                progressFragment = ProgressFragment.newInstance(false);
            }

            if (!progressFragment.isAdded()) {
                progressFragment.show(getSupportFragmentManager(), null);
                // show commits asynchronously. Running the transaction now makes isAdded true at
                // once, so a second loading signal cannot show the dialog twice.
                getSupportFragmentManager().executePendingTransactions();
                progressFragment.setCancelable(false);
            }
        } else {
            if (progressFragment != null) {
                progressFragment.dismiss();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        MapsInitializer.initialize(this);
        googleMap = map;

        mapDetails.getPolyline().width(getResources().getDimensionPixelSize(R.dimen.profilev2_in_transit_path_size));
        mapDetails.getPolyline().color(getResources().getColor(R.color.neutral_900_a0x91));
        mapDetails.getPolyline().visible(true);
        map.addPolyline(mapDetails.getPolyline());


        if (mapDetails.getStartPoint() != null) {
            MarkerOptions startOptions = new MarkerOptions();
            startOptions.anchor(0.5f, 0.5f);
            startOptions.position(mapDetails.getStartPoint());
            startOptions.icon(BitmapDescriptorFactory.fromBitmap(ColorResolver.getBitmap(this,
                    R.drawable.trip_start_marker)));
            map.addMarker(startOptions);
        }

        if (mapDetails.getEndPoint() != null) {
            MarkerOptions endOptions = new MarkerOptions();
            endOptions.anchor(0.5f, 0.5f);
            endOptions.position(mapDetails.getEndPoint());
            endOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.map_pin)));
            map.addMarker(endOptions);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapDetails.getBounds(),
                width - (int) (width * 0.25), height - (int) (height * 0.65), 0));

        // For drives, the camera is then scrolled by minus 90 dp on the y axis, which moves the
        // view up and draws the route lower on the screen.
        if (!viewModel.hasTrackPoints()) {
            map.moveCamera(CameraUpdateFactory.scrollBy(0, -1f * BatteryUtils.dpToPx(getResources(), 90f)));
        }

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Events that arrived before the map was ready were only stored, and they are drawn here.
        // A non-empty markerEvents means they are already on the map.
        if (events != null && markerEvents.isEmpty()) {
            updateMapMarkers(events);
        }
    }

    private View createHardBrakingBubble(TransitDetailViewModel.TransitEvent eventData) {
        return createEventBubble(eventData, R.string.hard_braking);
    }

    private View createRapidAccelBubble(TransitDetailViewModel.TransitEvent eventData) {
        return createEventBubble(eventData, R.string.rapid_accel);
    }

    private View createPhoneUsageBubble(TransitDetailViewModel.TransitEvent eventData) {
        return createEventBubble(eventData, R.string.phone_usage);
    }

    private View createHighSpeedBubble(TransitDetailViewModel.TransitEvent eventData) {
        return createEventBubble(eventData, R.string.high_speed);
    }

    /**
     * Builds the info-window body for a marker: the title string for the event type, the event
     * time and a visible chevron.
     */
    private View createEventBubble(TransitDetailViewModel.TransitEvent data, int titleId) {
        View markerView = getLayoutInflater().inflate(R.layout.drive_event_map_bubble, null);
        TextView eventTextView = (TextView) markerView.findViewById(R.id.drive_event_tv);
        eventTextView.setText(titleId);

        TextView eventDateView = (TextView) markerView.findViewById(R.id.drive_event_date);
        eventDateView.setText(data.getTime());

        ImageView chevron = markerView.findViewById(R.id.info_chevron);
        chevron.setVisibility(View.VISIBLE);

        return markerView;
    }

    /**
     * Creates the disposable container and subscribes to each model stream, switching to the main
     * thread before touching views. Loading drives the progress dialog, and map details start the
     * map setup. An error on the map details closes the screen with a toast.
     */
    private void subscribeToViewModel() {
        disposables = new CompositeDisposable();

        Disposable loadingDisposable = viewModel.isLoading()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean loading) throws Exception {
                                showProgress(loading);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.debug(TAG, "Loading subject error: " + throwable.getMessage());
                            }
                        }
                );
        disposables.add(loadingDisposable);

        Disposable mapDetailsDisposable = viewModel.getDetailObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<TransitDetailViewModel.TransitMapDetails>() {
                            @Override
                            public void accept(TransitDetailViewModel.TransitMapDetails details) throws Exception {
                                onMapDetailsLoaded(details);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Toast.makeText(TransitDetailActivity.this, R.string.transit_detail_error, Toast.LENGTH_SHORT).show();
                                finish();

                                Logger.error(TAG, "error getting map details : " + throwable.getMessage());
                            }
                        }
                );
        disposables.add(mapDetailsDisposable);

        // Null lists are filtered out, so events stays null until a real list arrives.
        Disposable eventsDisposable = viewModel.getEventsObservable()
                .filter(new Predicate<List<TransitDetailViewModel.TransitEvent>>() {
                    @Override
                    public boolean test(List<TransitDetailViewModel.TransitEvent> list) throws Exception {
                        return list != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<List<TransitDetailViewModel.TransitEvent>>() {
                            @Override
                            public void accept(List<TransitDetailViewModel.TransitEvent> events) throws Exception {
                                updateMapMarkers(events);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Logger.error(TAG, "error getting transit events : " + throwable.getMessage());
                            }
                        }
                );
        disposables.add(eventsDisposable);

        // Only completion matters here: it runs onTripDataLoaded to redraw markers and the crash
        // card and to make finish return to the main map. Items and errors are ignored.
        viewModel.getPurchaseObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        onTripDataLoaded();
                    }
                });

        // Completion of this stream starts another loadTripData, while an error closes the screen
        // with a toast.
        viewModel.getLoadObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Object o) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(TransitDetailActivity.this, R.string.transit_detail_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onComplete() {
                        loadTripData();
                    }
                });

        disposables.add(eventsDisposable);

        // Each timeline overwrites the time card's four fields with its own start and end values.
        Disposable timelineDisposable = viewModel.getTimelineObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<TransitDetailViewModel.TransitTimeline>() {
                            @Override
                            public void accept(TransitDetailViewModel.TransitTimeline timeline) throws Exception {
                                transitTimeCard.bindTripSummary(timeline);
                            }
                        }
                );

        disposables.add(timelineDisposable);

        // Only drives have a details card, and its icon taps feed selectEventType.
        if (driveDetailsCard != null) {
            Disposable eventDisposable = driveDetailsCard.getEventClicks()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<DriveEventType>() {
                                @Override
                                public void accept(DriveEventType eventType) throws Exception {
                                    selectEventType(eventType);
                                }
                            }
                    );
            disposables.add(eventDisposable);
        }
    }

    /**
     * Returns early when events have not arrived yet or there are none. A new type is filtered from events and sorted by
     * timestamp, and the first match is shown. If the type has no events, it is handed to the
     * event handler instead.
     */
    private void selectEventType(final DriveEventType eventType) {
        if (events == null || events.isEmpty()) {
            return;
        }

        // Tapping the same event type again cycles through its events
        if (!selectedEvents.isEmpty() && selectedEvents.get(0).getType() == eventType) {
            // With three events of that type and selectedIndex 2, the next tap gives (2 + 1) % 3 =
            // 0, back to the earliest.
            selectedIndex = (selectedIndex + 1) % selectedEvents.size();
            showEventInfo(selectedIndex);
        } else {
            selectedEvents.clear();

            // Filtering and sorting run on a computation thread and the result comes back on the
            // main thread. The subscription is added to disposables, so it ends with the activity.
            Observable.fromIterable(events)
                    .subscribeOn(Schedulers.computation())
                    .filter(
                            new Predicate<TransitDetailViewModel.TransitEvent>() {
                                @Override
                                public boolean test(TransitDetailViewModel.TransitEvent event) throws Exception {
                                    return event.getType() == eventType;
                                }
                            }
                    )
                    .toSortedList(new Comparator<TransitDetailViewModel.TransitEvent>() {
                        @Override
                        public int compare(TransitDetailViewModel.TransitEvent transitEvent, TransitDetailViewModel.TransitEvent transitEvent2) {
                            // Ordering is by timestamp, ascending, so index 0 is the earliest
                            // event of the type.
                            return transitEvent.getTimeStamp().compareTo(transitEvent2.getTimeStamp());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<List<TransitDetailViewModel.TransitEvent>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onSuccess(List<TransitDetailViewModel.TransitEvent> transitEvents) {
                            selectedEvents = transitEvents;
                            selectedIndex = 0;
                            if (!transitEvents.isEmpty()) {
                                showEventInfo(selectedIndex);
                            } else {
                                viewModel.actions.showEventInfo(TransitDetailActivity.this, eventType);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    });
        }
    }

    /**
     * Starts loading on an I/O thread with no handlers here. Results reach the screen through the
     * streams subscribed in subscribeToViewModel.
     */
    private void loadTripData() {
        disposables.add(viewModel.loadDetails(this, Life360Platform.getInterface(this))
                .subscribeOn(Schedulers.io())
                .subscribe()
        );
    }

    /**
     * Redraws the markers from the stored events and rebinds the crash detection card to the
     * current state, then makes finish return to the main map.
     */
    private void onTripDataLoaded() {
        updateMapMarkers(events);
        crashDetectionCard.bind(this, viewModel);
        returnToMainMap = true;
    }

    /**
     * Opens the info window of the marker for the selected event and animates the camera to it. An
     * event with no marker, such as a skipped phone-use event or one without a location, falls
     * back to the info screen for the selected type.
     */
    private void showEventInfo(int index) {
        if (selectedEvents != null && !selectedEvents.isEmpty()) {
            Marker marker = findMarker(selectedEvents.get(index));
            if (marker != null) {
                marker.showInfoWindow();
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLng(
                                marker.getPosition()
                        )
                );
            } else {
                viewModel.actions.showEventInfo(
                        this,
                        selectedEvents.get(0).getType()
                );
            }
        }
    }

    /**
     * Linear search over markerEvents using the event's equals. Returns null when no marker shows
     * the event.
     */
    public Marker findMarker(TransitDetailViewModel.TransitEvent event) {
        Marker marker = null;
        for (Map.Entry<Marker, TransitDetailViewModel.TransitEvent> markerEvent : markerEvents.entrySet()) {
            if (event.equals(markerEvent.getValue())) {
                marker = markerEvent.getKey();
                break;
            }
        }
        return marker;
    }

    /**
     * Holds the crash detection views. bind can run again after loading, and each branch sets
     * every view property the other branch changes, including the click listener, so a rebind
     * fully replaces the previous look.
     */
    static class CrashDetectionCard {
        @BindView(R.id.crash_detection_iv) ImageView carIcon;
        @BindView(R.id.crash_detection_tv) TextView enabledText;
        @BindView(R.id.arrow_iv) ImageView arrowIcon;
        View card;

        CrashDetectionCard(View view) {
            ButterKnife.bind(this, view);
            this.card = view;
        }

        void bind(final NewBaseFragmentActivity activity, final TransitDetailViewModel model) {

            Context context = enabledText.getContext();
            // Enabled gives a white card with the shield icon, no arrow and no tap action.
            // Disabled gives a coloured card with an arrow, and tapping it opens the crash
            // detection upsell.
            if (model.isCrashDetectionEnabled(context)) {
                carIcon.setImageResource(R.drawable.ic_driver_protect_shield);
                arrowIcon.setVisibility(View.GONE);
                card.setBackgroundColor(ColorResolver.resolve(context, R.color.neutral_000));
                enabledText.setText(R.string.crash_detection_enabled);
                enabledText.setTextColor(ColorResolver.resolve(context, R.color.neutral_600));
                card.setOnClickListener(null);
            } else {
                carIcon.setImageResource(R.drawable.ic_dp_sheild_small_white);
                arrowIcon.setVisibility(View.VISIBLE);
                arrowIcon.setImageResource(R.drawable.arrow_right_icon);
                card.setBackgroundColor(ColorResolver.resolve(context, R.color.primary_main_grape_500));
                enabledText.setText(R.string.enable_crash_detection_amp_response);
                enabledText.setTextColor(ColorResolver.resolve(context, R.color.neutral_000));
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        model.actions.showCrashDetectionUpsell(activity);
                    }
                });
            }
        }
    }

    /**
     * Holds the top speed and the four event icons and counts. Icon taps are published on
     * eventClicks, and a PublishSubject delivers them only to subscribers present at the time.
     */
    static class DriveDetailsCard {
        @BindView(R.id.top_speed_tv) TextView topSpeedText;
        @BindView(R.id.speed_metric_tv) TextView speedUnitText;

        @BindView(R.id.phone_events_tv) TextView phoneEventCountText;
        @BindView(R.id.phone_event_iv) ImageView phoneEventImageView;

        @BindView(R.id.speed_events_tv) TextView speedEventCountText;
        @BindView(R.id.speed_event_iv) ImageView speedEventImageView;

        @BindView(R.id.brake_events_tv) TextView brakeEventCountText;
        @BindView(R.id.brake_event_iv) ImageView brakeEventImageView;

        @BindView(R.id.accel_events_tv) TextView accelEventCountText;
        @BindView(R.id.accel_event_iv) ImageView accelEventImageView;
        /**
         * Kept as a field so updatePhoneCount can redraw the phone count after a mode change
         * without recounting.
         */
        private int phoneEventCount;
        private PublishSubject<DriveEventType> eventClicks = PublishSubject.create();

        DriveDetailsCard(View view) {
            ButterKnife.bind(this, view);
        }

        void bindSpeedInfo(TransitDetailViewModel data) {
            topSpeedText.setText(SpeedFormatter.formatSpeed(topSpeedText.getContext(), data.getTopSpeed()));
            speedUnitText.setText(SpeedFormatter.getSpeedUnit(speedUnitText.getContext()));
        }

        /**
         * With drive behaviour on, each icon is tagged with its event type, a shared listener
         * publishes that tag to eventClicks, and the counts are then updated. Otherwise each icon
         * shows a lock and its tag goes to the upsell handler, leaving the counts as they were.
         */
        void bindEvents(final NewBaseFragmentActivity activity, final List<TransitDetailViewModel.TransitEvent> events, final TransitDetailViewModel model) {
            if (model.isDriveBehaviorEnabled(phoneEventCountText.getContext())) {
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DriveEventType eventType = (DriveEventType) v.getTag();
                        eventClicks.onNext(eventType);
                    }
                };

                phoneEventImageView.setImageResource(R.drawable.phone_event_circle);
                phoneEventImageView.setTag(DriveEventType.DISTRACTED);
                phoneEventImageView.setOnClickListener(onClickListener);

                speedEventImageView.setImageResource(R.drawable.speed_event_circle);
                speedEventImageView.setTag(DriveEventType.SPEEDING);
                speedEventImageView.setOnClickListener(onClickListener);

                brakeEventImageView.setImageResource(R.drawable.brake_event_circle);
                brakeEventImageView.setTag(DriveEventType.HARD_BRAKING);
                brakeEventImageView.setOnClickListener(onClickListener);

                accelEventImageView.setImageResource(R.drawable.accel_event_circle);
                accelEventImageView.setTag(DriveEventType.RAPID_ACCELERATION);
                accelEventImageView.setOnClickListener(onClickListener);

                countEvents(model, events);
            } else {
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DriveEventType eventType = (DriveEventType) v.getTag();
                        model.actions.onIncidentUpsellClicked(activity, eventType);
                    }
                };

                phoneEventImageView.setImageResource(R.drawable.ic_event_locked);
                phoneEventImageView.setTag(DriveEventType.DISTRACTED);
                phoneEventImageView.setOnClickListener(onClickListener);

                speedEventImageView.setImageResource(R.drawable.ic_event_locked);
                speedEventImageView.setTag(DriveEventType.SPEEDING);
                speedEventImageView.setOnClickListener(onClickListener);

                brakeEventImageView.setImageResource(R.drawable.ic_event_locked);
                brakeEventImageView.setTag(DriveEventType.HARD_BRAKING);
                brakeEventImageView.setOnClickListener(onClickListener);

                accelEventImageView.setImageResource(R.drawable.ic_event_locked);
                accelEventImageView.setTag(DriveEventType.RAPID_ACCELERATION);
                accelEventImageView.setOnClickListener(onClickListener);
            }
        }

        /**
         * A null list leaves every count text as it was. Otherwise events are counted by type: for
         * example DISTRACTED, SPEEDING, DISTRACTED gives phone 2, speed 1, brake 0 and accel 0.
         * Locale.US keeps the digits the same whatever the device locale.
         */
        private void countEvents(TransitDetailViewModel model, List<TransitDetailViewModel.TransitEvent> events) {
            if (events != null) {
                phoneEventCount = 0;
                int speedEventCount = 0;
                int accelEventCount = 0;
                int brakeEventCount = 0;

                for (TransitDetailViewModel.TransitEvent event : events) {
                    switch (event.getType()) {
                        case DISTRACTED:
                            phoneEventCount++;
                            break;
                        case HARD_BRAKING:
                            brakeEventCount++;
                            break;
                        case RAPID_ACCELERATION:
                            accelEventCount++;
                            break;
                        case SPEEDING:
                            speedEventCount++;
                            break;
                    }
                }

                updatePhoneCount(model);
                brakeEventCountText.setText(String.format(Locale.US, "%d", brakeEventCount));
                speedEventCountText.setText(String.format(Locale.US, "%d", speedEventCount));
                accelEventCountText.setText(String.format(Locale.US, "%d", accelEventCount));
            }
        }

        public void updatePhoneCount(TransitDetailViewModel model) {
            // A dash replaces the phone count when tagging is on and the drive is not in driver
            // mode. This matches updateMapMarkers, which draws no phone-use markers in that case.
            if (model.isTripTagEnabled(speedEventImageView.getContext()) && !model.isDriverMode()) {
                phoneEventCountText.setText("-");
            } else {
                phoneEventCountText.setText(String.format(Locale.US, "%d", phoneEventCount));
            }
        }

        public PublishSubject<DriveEventType> getEventClicks() {
            return eventClicks;
        }
    }

    /**
     * Shows the start and end time and address. bindTrip takes them from the model and
     * bindTripSummary from a timeline; both write the same four views, so whichever runs last
     * wins.
     */
    static class TransitTimeCard {
        @BindView(R.id.start_time_tv) TextView startTimeText;
        @BindView(R.id.start_address_tv) TextView startAddresText;
        @BindView(R.id.end_time_tv) TextView endTimeText;
        @BindView(R.id.end_address_tv) TextView endAddresText;

        TransitTimeCard(View view) {
            ButterKnife.bind(this, view);
        }

        void bindTrip(TransitDetailViewModel viewModel) {
            startTimeText.setText(viewModel.getStartTime());
            startAddresText.setText(viewModel.getStartAddress());
            endTimeText.setText(viewModel.getEndTime());
            endAddresText.setText(viewModel.getEndAddress());
        }

        public void bindTripSummary(TransitDetailViewModel.TransitTimeline timeline) {
            startTimeText.setText(timeline.getStartTime());
            startAddresText.setText(timeline.getStartAddress());
            endTimeText.setText(timeline.getEndTime());
            endAddresText.setText(timeline.getEndAddress());
        }
    }
}
