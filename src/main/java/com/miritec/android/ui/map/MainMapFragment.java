/*
 * Hosts the main map screen: it builds the MapView with a starting camera, creates a
 * MainMapManager for it, and switches between the map and a progress overlay as circle data
 * arrives. The static builders put a member id, circle id and action name into intent extras, and
 * onCreate acts on the same keys read from the fragment arguments. Broadcasts from circle loading
 * and from member selection, listed in getActionListenerList, come back through invalidateData to
 * tryShowMap or to the padding update. The manager exists only between onCreateView and
 * onDestroyView, so methods that use it depend on that window.
 */
package com.miritec.android.ui.map;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belroria.android.c.R;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.miritec.android.c.Prefs;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.places.PlacesSyncService;
import com.miritec.android.services.InstantLocationService;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.shared.base.LauncherActivity;
import com.miritec.android.ui.family.FamilyDialogs;
import com.miritec.android.ui.map.base.L360MapFragment;
import com.miritec.android.ui.map.base.MapManager;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.android.utils.Analytics;

public class MainMapFragment extends L360MapFragment {
    /**
     * These action values are matched with equals against the EXTRA_ACTION argument in onCreate,
     * so each one only has to be distinct from the others.
     */
    public static final String ACTION_RESEND_INVITE = ".MainMapFragement.RESEND_INVITE";
    public static final String ACTION_SELECT_MEMBER = ".MainMapFragment.ACTION_SELECT_MEMBER";
    public static final String ACTION_SELECT_MEMBER_EXPANDED = ".MainMapFragment.ACTION_SELECT_MEMBER_EXPANDED";
    public static final String ACTION_SET_CIRCLE = ".MainMapFragment.ACTION_SET_CIRCLE";
    public static final String ACTION_UPDATE_MEMBER = ".MainMapFragment.ACTION_UPDATE_MEMBER";
    
    private MainMapManager mMainMapManager;
    
    private MapView mMapView;
    /**
     * Together with mTriedToShow this lets tryShowMap act on the first call whatever the state,
     * and afterwards only when the showable state actually changes.
     */
    private boolean mIsMapShowing = false;
    private boolean mTriedToShow = false;
    private View mProgressOverlay;

    public static Intent getIntent(Context context) {
        return new Intent(context, MainMapActivity.class);
    }
    
    public static Intent getResendInviteIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_RESEND_INVITE);
        
        Intent intent = MainMapActivity.createIntent(context);
        // The category combines action, circle and member, so intents for different pairs differ
        // under Intent.filterEquals, which ignores extras; without it, PendingIntents for
        // different members would share one slot and overwrite each other's extras.
        intent.addCategory(ACTION_RESEND_INVITE + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }
    
    public static Intent getSelectMemberAndStartUpdateIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_UPDATE_MEMBER);
        
        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_UPDATE_MEMBER + circleId + memberId);
        intent.putExtras(bundle);
        return intent;
    }
    
    public static Intent getSelectMemberExpandedIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_SELECT_MEMBER_EXPANDED);
        
        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_SELECT_MEMBER_EXPANDED + circleId + memberId);
        intent.putExtras(bundle);
        
        // Unlike the resend and update builders, the two selection builders also attach the circle
        // id for analytics.
        AnalyticsIntents.addCircleId(intent, circleId);
        return intent;
    }
    
    public static Intent getSelectMemberIntent(Context context, String memberId, String circleId) {
        Bundle bundle = new Bundle();
        bundle.putString(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        bundle.putString(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        bundle.putString(".CustomIntent.EXTRA_ACTION", ACTION_SELECT_MEMBER);
        
        Intent intent = MainMapActivity.createIntent(context);
        intent.addCategory(ACTION_SELECT_MEMBER + circleId + memberId);
        intent.putExtras(bundle);
        
        AnalyticsIntents.addCircleId(intent, circleId);
        return intent;
    }
    
    /**
     * Request code 0 is shared, so separate PendingIntents exist only because the category differs
     * per circle and member pair; the same pair reuses one, and FLAG_UPDATE_CURRENT refreshes its
     * extras.
     */
    public static PendingIntent getSelectMemberPendingIntent(Context context, String memberId, String circleId) {
        // Create the intent
        Intent intent = getSelectMemberIntent(context, memberId, circleId);
        
        // Create the full pending intent
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Does nothing while mMainMapManager is null, that is before onCreateView or after
     * onDestroyView.
     */
    private void invalidateMapPadding() {
        if (mMainMapManager != null) {
            // Calculate the bottom map padding
            int padding;
            if (SessionManager.getInstance(mActivity).isBlocked()) {
                // Values used for the "Map Hidden" view
                Point size = new Point();
                mActivity.getWindowManager().getDefaultDisplay().getSize(size);
                // When blocked, the map keeps only a strip at the top of the screen; for example,
                // a 1920 px display and a 400 px strip give 1520 px bottom padding.
                padding = size.y - getResources().getDimensionPixelSize(R.dimen.grape_block_until_active_map_height);
            } else {
                // Values used for the regular map view
                padding = MainMapManager.isMemberSelected() ? mActivity.getResources().getDimensionPixelSize(R.dimen.grape_profile_panel_height) : mActivity.getResources().getDimensionPixelSize(R.dimen.grape_pillar_panel_height);
            }
            mMainMapManager.setPadding(0, 0, 0, padding);            
        }
    }
    
    private void syncPlaceAlertSettings() {
        PlacesSyncService.sync(mActivity, CircleDataManager.getInstance(mActivity).getActiveCircleId(), false);
    }
    
    private void tryShowMap() {
        boolean doShow = false;
        boolean doHide = false;
        // Needs mMainMapManager, so this must only run while the view exists.
        boolean showable = mMainMapManager.isShowable();
        
        // Check if we aren't showing the map, but we should
        if (showable && (!mIsMapShowing || !mTriedToShow)) {
            doShow = true;
        } else if (!showable && (mIsMapShowing || !mTriedToShow)) {
            // Check if we are showing the map, but we shouldn't
            doHide = true;
        }
        
        if (doShow) {
            // Run through the animation and zoom before showing the map
            String memberId = MainMapManager.getSelectedMemberId();
            FamilyMember member = null;
            // An empty id skips the lookup, and an id that is no longer in the active circle also
            // leaves member null, so a stale selection is cleared below.
            if (!TextUtils.isEmpty(memberId)) {
                member = mCirclesManager.getActiveCircle().getFamilyMember(memberId);
            }
            if (member == null) {
                MainMapManager.clearSelection(mActivity);
            }
            // Runs after the possible clear so the padding uses the pillar panel height rather
            // than the profile panel height.
            invalidateMapPadding();
            mMainMapManager.doOnMapVisible(member);
            mIsMapShowing = true;
            
            // Hide the progress bar
            mProgressOverlay.setVisibility(View.GONE);
            
            // Log the map load time only on actual launch
            if (LauncherActivity.sLaunchStartTime != -1) {
                Analytics.trackEvent("map-load-time", ((float) (System.currentTimeMillis() - LauncherActivity.sLaunchStartTime)) / 1000f);
                LauncherActivity.sLaunchStartTime = -1;
            }
        } else if (doHide) {

            // Remember that we are no longer showing the map
            mIsMapShowing = false;
            
            // Show the progress bar
            mProgressOverlay.setVisibility(View.VISIBLE);
        }
        // Set after either outcome, including when nothing changed, so later calls only react to
        // real transitions.
        mTriedToShow = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instantiate the progress overlay
        mProgressOverlay = mActivity.findViewById(R.id.progress_overlay);
        
        // Create the view
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_mapv2, container, false);
        
        // Create GoogleMapOptions for the MapView so that we reuse the last camera position
        GoogleMapOptions options = new GoogleMapOptions().mapToolbarEnabled(false);
        // The camera is taken from the static last position, which outlives this fragment; failing
        // that, from the last known device location at zoom 4; with neither, the MapView's default
        // camera is used.
        if (MainMapManager.sLastCameraPosition == null) {
            Location lastLocation = LocationDispatch.getLastLocation(mActivity);
            if (lastLocation != null) {
                LatLng latitudeLongitude = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                options.camera(CameraPosition.fromLatLngZoom(latitudeLongitude, 4));
            }
        } else {
            options.camera(MainMapManager.sLastCameraPosition);
        }
        
        // Add the MapView
        mMapView = new MapView(mActivity, options);
        ((FrameLayout) view.findViewById(R.id.map_container)).addView(mMapView, 0);

        // Instantiate the MapManager
        mMainMapManager = new MainMapManager(mActivity, mMapView);

        // Called after mMainMapManager is assigned, so getManager() already returns the new
        // manager by then.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }
    
    @Override
    public MapManager getManager() {
        return mMainMapManager;
    }
    
    @Override
    protected String[] getActionListenerList() {
        // invalidateData tests these with endsWith, because the broadcasts are sent with the
        // package name in front, as MainMapManager does.
        return new String[] {
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
            ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
            ".FamilyOverlay.ACTION_LOADED",
            MainMapManager.ACTION_SELECT_MEMBER,
            MainMapManager.ACTION_CLEAR_SELECTION
        };
    }

    @Override
    protected void invalidateData(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A circle switch also resyncs place alerts, since syncPlaceAlertSettings reads the
            // active circle id afresh each time.
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
                // Show the map
                tryShowMap();
                
                // Update the place alert sync
                syncPlaceAlertSettings();
            } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") || action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED") || action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE") || action.endsWith(".FamilyOverlay.ACTION_LOADED")) {
                // Show the map
                tryShowMap();
            } else if (action.endsWith(MainMapManager.ACTION_SELECT_MEMBER) || action.endsWith(MainMapManager.ACTION_CLEAR_SELECTION)) {
                // Selection changes only alter which bottom panel height applies, so the map
                // itself is not re-shown.
                invalidateMapPadding();
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackEvent("Main");
        Analytics.trackEvent("map-tab-enter");
        // Rechecks visibility on every resume, since data may have loaded while the fragment was
        // paused.
        tryShowMap();
    }
    
    @Override
    public void onStart() {
        super.onStart();

        int startCount = Prefs.getInt(mActivity, "rate_dialog_map_starts_count", 0);
        // The stored count stops at 5: once it holds 5, the increment yields 6, which fails the
        // test and is not written.
        if (++startCount <= 5) {
            Prefs.putInt(mActivity, "rate_dialog_map_starts_count", startCount);
        }

        Analytics.onAppStart(mActivity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Take action!
        Bundle extras = getArguments();
        if (extras != null) {
            String action = extras.getString(".CustomIntent.EXTRA_ACTION");
            if (!TextUtils.isEmpty(action)) {
                String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
                // An action is handled only when a circle id is present; the member id may still
                // be null and is passed on as is.
                if (!TextUtils.isEmpty(circleId)) {
                    String memberId = extras.getString(".CustomIntent.EXTRA_MEMBER_ID");
                    if (action.equals(ACTION_SELECT_MEMBER) || action.equals(ACTION_SELECT_MEMBER_EXPANDED) || action.equals(ACTION_UPDATE_MEMBER)) {
                        // All three selection actions select the member, and only the update
                        // action also asks for a fresh location of that member in that circle.
                        MainMapManager.selectMember(mActivity, memberId);
                        if (action.equals(MainMapFragment.ACTION_UPDATE_MEMBER)) {
                            InstantLocationService.requestLocation(mActivity, memberId, circleId);
                        }
                    } else if (action.equals(ACTION_RESEND_INVITE)) {
                        FamilyDialogs.showResendInviteDialog(mActivity.getSupportFragmentManager(), circleId, memberId);
                    }
                }
            }
        }
        // Runs on every creation, whether or not an action was handled.
        syncPlaceAlertSettings();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the manager makes invalidateMapPadding a no-op for broadcasts that arrive after
        // the view is gone.
        mMainMapManager = null;
    }
}
