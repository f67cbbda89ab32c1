/*
 * Hosts a SupportMapFragment as a child fragment and hands the map, once ready, to a
 * MapMemberLauncher that draws the members and keeps the selection. The launcher is made in
 * onCreate with the saved map mode, and the map is attached to it in onCreateView. While the
 * fragment is resumed, a receiver redraws the members on circle and member broadcasts. The static
 * intent makers all route through create, which puts an action, a member and a circle into extras.
 * onCreate reads these from the fragment's arguments to select the member and, for the update
 * action, ask for a new location.
 */
package com.miritec.android.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.miritec.android.location.InstantLocationService;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.DensityUtils;

/**
 * The main map screen's map: a map fragment with the active circle's members on it, redrawn when
 * the circle or a member changes. Its static methods make the intents that open the map on a
 * member; the action they carry is done when the fragment is created.
 */
public class MapIntents extends Fragment {
    /** Whether the map is showing; cleared when the app goes to the background. */
    public static boolean active;

    private static final String EXTRA_MEMBER_ID = ".CustomIntent.EXTRA_MEMBER_ID";
    private static final String EXTRA_CIRCLE_ID = ".CustomIntent.EXTRA_CIRCLE_ID";
    private static final String EXTRA_ACTION = ".CustomIntent.EXTRA_ACTION";
    private static final String ACTION_SELECT_MEMBER = ".MapIntents.ACTION_SELECT_MEMBER";
    private static final String ACTION_UPDATE_MEMBER = ".MapIntents.ACTION_UPDATE_MEMBER";

    /**
     * Set in onCreateView, so it is null until the view is made.
     */
    private SupportMapFragment mapFragment;
    private MapMemberLauncher memberLauncher;
    /**
     * Given from outside through setPremiumManager; while it is null, activity results only reach
     * the superclass.
     */
    private PremiumInAppBillingManager premiumManager;

    /**
     * Any registered broadcast leads to a full redraw; the intent's action and extras are not
     * read.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            memberLauncher.showMembers();
        }
    };

    /** Opens the map on the member of that circle. */
    public static Intent createMemberIntent(Context context, String memberId, String circleId) {
        return create(context, ACTION_SELECT_MEMBER, memberId, circleId);
    }

    /**
     * Builds exactly what createMemberIntent builds.
     */
    public static Intent createMemberMapIntent(Context context, String memberId, String circleId) {
        return create(context, ACTION_SELECT_MEMBER, memberId, circleId);
    }

    public static Intent createViewOnMapIntent(Context context, String memberId, String circleId) {
        return create(context, ACTION_SELECT_MEMBER, memberId, circleId);
    }

    /**
     * Takes circleId before memberId, unlike the other makers, and hands them to create in its own
     * order, so callers must keep this order.
     */
    public static Intent createProfileIntent(Context context, String circleId, String memberId) {
        return create(context, ACTION_SELECT_MEMBER, memberId, circleId);
    }

    /** Opens the map on the member and asks for a fresh location of them. */
    public static Intent createUpdateNowIntent(Context context, String memberId, String circleId) {
        return create(context, ACTION_UPDATE_MEMBER, memberId, circleId);
    }

    /** The category keeps the intents of different members apart (extras don't count there). */
    private static Intent create(Context context, String action, String memberId, String circleId) {
        // Example: ACTION_SELECT_MEMBER with circle "c1" and member "m7" gives the category
        // ".MapIntents.ACTION_SELECT_MEMBERc1m7". Select and update intents for the same member
        // also differ, because the action starts the category.
        return MainMapActivity.createMainMapIntent(context)
                .addCategory(action + circleId + memberId)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_MEMBER_ID, memberId)
                .putExtra(EXTRA_CIRCLE_ID, circleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; an unset preference gives mode 0, the auto mode.
        memberLauncher = new MapMemberLauncher(getActivity(),
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_map_mode", 0));
        Bundle args = getArguments();
        // Only on a fresh creation. After a restore, savedInstanceState is non-null, so the
        // selection and the location request are not repeated.
        if (args != null && savedInstanceState == null) {
            String action = args.getString(EXTRA_ACTION);
            String memberId = args.getString(EXTRA_MEMBER_ID);
            String circleId = args.getString(EXTRA_CIRCLE_ID);
            // All three values are needed; arguments missing the member or the circle open the map
            // without a selection.
            if (action != null && !TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(circleId)) {
                // The member is selected before the map exists; showMembers picks up the static
                // selection once the map is ready and moves the camera to it.
                MapMemberLauncher.launch(getActivity(), memberId, false);
                if (action.equals(ACTION_UPDATE_MEMBER)) {
                    InstantLocationService.requestLocation(getActivity(), memberId, circleId);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare frame with a fixed id, so the child map fragment can be found again by that id.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setId(android.R.id.widget_frame);
        // After a restore, the child fragment manager has already recreated the map fragment in
        // this frame, so it is reused rather than added a second time.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(view.getId());
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(view.getId(), mapFragment).commit();
        }
        // The map arrives later; until then showMembers returns at once because the launcher has
        // no map.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                memberLauncher.setMap(map);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
        // Registered only while resumed and dropped in onPause, so a paused screen does no
        // redraws.
        DensityUtils.registerReceiver(getActivity(), receiver, new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED", ".UpdateService.ACTION_MEMBER_UPDATED",
                MapMemberLauncher.ACTION_SELECT_MEMBER, MapMemberLauncher.ACTION_CLEAR_SELECTION});
        // Redraws at once, since broadcasts sent while paused were not received.
        memberLauncher.showMembers();
    }

    @Override
    public void onPause() {
        super.onPause();
        DensityUtils.unregisterReceiver(getActivity(), receiver);
    }

    /** Purchases started from the map come back here. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (premiumManager != null) {
            premiumManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    public SupportMapFragment getMapFragment() {
        return mapFragment;
    }

    public MapMemberLauncher getMemberLauncher() {
        return memberLauncher;
    }

    public void setPremiumManager(PremiumInAppBillingManager manager) {
        premiumManager = manager;
    }
}
