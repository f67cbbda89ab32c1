/*
 * Draws one map marker for each member of the active circle who is shown on the map, keeps those
 * markers in step with broadcast updates, and answers taps on markers, info windows and the map.
 * Broadcasts whose action ends in one of the suffixes in mActionListenerList reach invalidateData.
 * From there the overlay does a full reload through loadActiveCircle, a diff through update, a
 * selection change, or a zoom. Two maps are shared by these paths: member id to marker, and map
 * marker id to member. The second is filled only after a marker reports being added, and the click
 * and info-window callbacks depend on it. Camera moves go through flyToMember, flyToMembers and
 * setZoomLevel.
 */
package com.miritec.android.ui.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.dialogs.MiniProfileDialogs;
import com.miritec.android.ui.map.base.BaseMapOverlay;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.BroadcastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyOverlay extends BaseMapOverlay implements GoogleMap.OnMarkerClickListener {

    /**
     * zoomToUser puts the package name in front of this suffix, and invalidateData matches it with
     * endsWith.
     */
    private static final String ACTION_ZOOM_TO_USER = ".FamilyOverlay.ACTION_ZOOM_TO_USER";
    /**
     * Sent with the package name in front, only the first time loadActiveCircle draws at least one
     * marker.
     */
    public static final String ACTION_LOADED = ".FamilyOverlay.ACTION_LOADED";

    private static final int MAP_ANIMATION_DURATION_MS = 300;

    /**
     * Keyed by member id; used to remove, highlight or refresh a member's marker.
     */
    private final Map<String, FamilyMemberMarker> mMemberMarkerMap;

    /**
     * Keyed by the map marker id, not the member id; entries appear only once a marker has been
     * added to the map, so a tap on a marker still being added finds no member.
     */
    final Map<String, FamilyMember> mFamilyMemberMap;

    private final FragmentActivity mActivity;

    /**
     * Member id whose marker is currently highlighted, or null when nothing is selected.
     */
    private String mSelectedMemberId = null;

    /**
     * Baseline for update(); update removes matched entries from it while diffing, then replaces
     * it with the new list.
     */
    private List<FamilyMember> mMemberList;

    /**
     * Set once and never reset, so ACTION_LOADED goes out at most once per overlay.
     */
    private boolean mLoaded = false;

    public FamilyOverlay(FragmentActivity activity, GoogleMap map) {
        super(activity, map);

        mActivity = activity;
        mFamilyMemberMap = new HashMap<String, FamilyMember>();
        mMemberMarkerMap = new HashMap<String, FamilyMemberMarker>();
        mMemberList = new ArrayList<FamilyMember>();
    }

    /**
     * invalidateData compares the incoming action with endsWith, so these entries carry no package
     * prefix.
     */
    final String[] mActionListenerList = {
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
            ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
            ".CustomIntent.ACTION_IMAGE_LOADED",
            ".CustomIntent.ACTION_SELF_MEMBER_UPDATED",
            ".MainMapManager.ACTION_SELECT_MEMBER",
            ".MainMapManager.ACTION_CLEAR_SELECTION",
            ACTION_ZOOM_TO_USER,
    };

    @Override
    protected String[] getActionListenerList() {
        return mActionListenerList;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * The previous marker is unhighlighted only if it still exists; the id is forgotten either
     * way.
     */
    private void clearSelection() {
        if (!TextUtils.isEmpty(mSelectedMemberId)) {
            final FamilyMemberMarker groupMemb = mMemberMarkerMap.get(mSelectedMemberId);
            if (groupMemb != null) {
                groupMemb.setSelected(false);
            }
        }

        mSelectedMemberId = null;
    }

    private void selectMember(String memberId) {
        final FamilyMemberMarker groupMemb = mMemberMarkerMap.get(memberId);

        if (groupMemb != null) {
            // Only update the selection state if it was not already selected.
            if (!groupMemb.isSelected()) {
                // The old marker is cleared first, so at most one marker is highlighted at a time.
                clearSelection();

                groupMemb.setSelected(true);
            }

            // The camera moves even when the member was already selected, so selecting again
            // re-centres on them.
            flyToMember(mCirclesManager.getMember(memberId));
        } else {
            // This happens to be the case when for example a member stops sharing location.
            clearSelection();
        }

        // The id is stored even when the member has no marker; a later clearSelection then finds
        // nothing to unhighlight.
        mSelectedMemberId = memberId;
    }

    /**
     * Removes the current markers and creates a marker for each member of the
     * active circle that is shown on the map.
     */
    private void loadActiveCircle() {
        // First clear the current markers if there were any.
        for (FamilyMemberMarker marker : mMemberMarkerMap.values()) {
            // Each marker is taken off the map before the maps are cleared; clearing the maps
            // alone would leave the old pins drawn.
            marker.remove();
        }
        mMemberMarkerMap.clear();
        // Old marker-id entries are dropped as well; new ones arrive later through
        // FamilyMemberAddListener.
        mFamilyMemberMap.clear();

        // Get the active circle to load the family members.
        final Circle circle = mCirclesManager.getActiveCircle();

        if (circle != null) {
            // Make sure the list of the family members being added in this
            // circle is sorted.
            circle.sortFamily(mActivity, false);

            // Add the active members for this circle.
            final String selectedMemberId = MainMapManager.getSelectedMemberId();
            // This list becomes the baseline that later update() calls compare against.
            mMemberList = circle.getFamilyMembers();

            boolean loaded = false;

            for (FamilyMember member : mMemberList) {
                if (member != null && member.showOnMap()) {
                    // The member that MainMapManager reports as selected starts highlighted, so a
                    // reload keeps the visible selection, although mSelectedMemberId is not set
                    // here.
                    createMarkerAndPutInMap(mMap, member, TextUtils.equals(member.id, selectedMemberId));
                    loaded = true;
                }
            }

            // A circle in which nobody is shown on the map does not count as loaded, so the
            // broadcast waits for a later load.
            if (!mLoaded && loaded) {
                mLoaded = true;

                mActivity.sendBroadcast(new Intent(mActivity.getPackageName() + ACTION_LOADED));
            }
        }
    }

    private void createMarkerAndPutInMap(GoogleMap gmap, FamilyMember member) {
        createMarkerAndPutInMap(gmap, member, false);
    }

    /**
     * Null members and members not shown on the map get no marker and no map entry.
     */
    private void createMarkerAndPutInMap(GoogleMap gmap, FamilyMember member, boolean isSelected) {
        if (member != null && member.showOnMap()) {
            final FamilyMemberMarker marker = new FamilyMemberMarker(mActivity, member);
            marker.setSelected(isSelected);
            // The marker id is only available once the marker is on the map, so this listener
            // records marker id to member afterwards.
            marker.setOnAddListener(new FamilyMemberAddListener(member));
            marker.add(gmap);

            // Replaces any earlier entry for the same member id.
            mMemberMarkerMap.put(member.id, marker);
        }
    }

    private class FamilyMemberAddListener implements MarkerAddListener {

        private final FamilyMember mMember;

        public FamilyMemberAddListener(FamilyMember member) {
            mMember = member;
        }

        @Override
        public void onMarkerAdded(String markerId) {
            // The marker is looked up by member id instead of using the markerId argument, so the
            // entry is written for whatever marker the member has now, and only when that marker
            // has a non-empty id.
            final FamilyMemberMarker familyMemberMarker = mMemberMarkerMap.get(mMember.getId());
            if (familyMemberMarker != null) {
                final String sMarkerId = familyMemberMarker.getMarkerId();
                if (!TextUtils.isEmpty(sMarkerId)) {
                    mFamilyMemberMap.put(sMarkerId, mMember);
                }
            }
        }
    }

    @Override
    protected void invalidateData(Intent intent) {
        final String action = intent.getAction();

        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH")) {
            loadActiveCircleIfReady(true);
        } else if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")) {
            // With no markers yet, for example when an earlier load was skipped, a full reload
            // runs; otherwise the circle carried in the extra is diffed against the current
            // markers.
            if (mMemberMarkerMap.size() == 0) {
                loadActiveCircleIfReady(true);
            } else {
                final Circle circle = intent.getParcelableExtra(".CustomIntent.EXTRA_CIRCLE");
                final List<FamilyMember> memberList = circle.getFamilyMembers();

                update(memberList);
            }
        } else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
            // A failed update still triggers a first load from whatever the circles manager holds,
            // but only while nothing is drawn.
            if (mMemberMarkerMap.size() == 0) {
                loadActiveCircleIfReady(true);
            }
        } else if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
            // A missing extra gives a null id; selectMember then finds no marker and clears the
            // selection.
            selectMember(intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID"));
        } else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
            clearSelection();
        } else if (action.endsWith(ACTION_ZOOM_TO_USER)) {
            doInvalidateZoomToUser(intent);
        } else if (action.endsWith(".CustomIntent.ACTION_SELF_MEMBER_UPDATED")) {
            // Only an existing marker is refreshed; this path never creates one.
            FamilyMember member = intent.getParcelableExtra(".CustomIntent.EXTRA_MEMBER");

            if (member != null) {
                updateMarker(member);
            }
        }
    }

    private void doInvalidateZoomToUser(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
            final String memberId = extras.getString(".CustomIntent.EXTRA_MEMBER_ID");

            // The request is ignored unless both ids are non-empty.
            if (!TextUtils.isEmpty(circleId) && !TextUtils.isEmpty(memberId)) {
                mCirclesManager.refreshCircles();

                Circle circle = mCirclesManager.getCircle(circleId);
                // Both the circle and the member must be found before the active circle is
                // switched; otherwise nothing changes.
                if (circle != null) {
                    FamilyMember member = circle.getFamilyMember(memberId);
                    if (member != null) {
                        mCirclesManager.setActiveCircle(circleId);

                        // Markers are not reloaded here; only the camera moves to the member.
                        flyToMember(member);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a member other than the selected one is tapped; returning false lets
     * the map run its default marker-click behaviour, for example on a tap of the already selected
     * member or of a marker not in mFamilyMemberMap.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        boolean processed = false;

        final FamilyMember member = mFamilyMemberMap.get(marker.getId());
        if (member != null && !TextUtils.equals(member.id, MainMapManager.getSelectedMemberId())) {
            Analytics.logEvent("mini-profile-pin");
            // Selection goes through MainMapManager rather than this overlay's selectMember.
            MainMapManager.selectMember(mActivity, member.getId());

            // showing mini-profile
            MiniProfileDialogs.showMiniProfile(mActivity, mActivity.getSupportFragmentManager());

            processed = true;
        }

        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only zoom to the nearby members if the visible flag is not set yet;
        // otherwise the current map position is kept.
        loadActiveCircleIfReady(!MainMapActivity.isVisible);
    }

    /**
     * Loads the active circle if the map can be shown and sets the zoom level,
     * either to the selected member or to the members.
     *
     * @param ignoreMapPosition
     *            whether to zoom to the nearby members instead of keeping the
     *            last camera position
     */
    private void loadActiveCircleIfReady(boolean ignoreMapPosition) {
        // When the map is not showable, nothing is loaded and the camera is left where it is.
        if (!MainMapManager.isShowable(mActivity, true)) {
            return;
        }

        loadActiveCircle();

        if (MainMapManager.isMemberSelected()) {
            // If the selected member is no longer found, getMember's null sends setZoomLevel down
            // the no-selection path.
            setZoomLevel(mCirclesManager.getMember(MainMapManager.getSelectedMemberId()), ignoreMapPosition);
        } else {
            setZoomLevel(null, ignoreMapPosition);
        }
    }

    /**
     * If a member is selected, zoom to that member. Otherwise, if allowed, zoom
     * to the members within 100 miles of our own location. If neither happens,
     * restore the last camera position.
     */
    public void setZoomLevel(FamilyMember selectedMember, boolean ignoreMapPosition) {
        // Records whether the camera was moved, so that the saved position is restored only when
        // nothing else moved it.
        boolean doZoom = false;

        if (selectedMember != null) {
            selectMember(selectedMember.getId());

            doZoom = true;
        } else {
            // When the map position should be kept, nothing is zoomed here, and only the
            // saved-position restore below can move the camera.
            if (ignoreMapPosition) {
                final FamilyMember selfMember = mCirclesManager.getSelfMember();
                final MapLocation myLoc = selfMember == null ? null : selfMember.getLocation();

                // Only zoom if our own location is known.
                if (myLoc != null) {
                    final Circle circle = mCirclesManager.getActiveCircle();
                    final List<FamilyMember> members = circle.getFamilyMembers();

                    final List<FamilyMember> nearByMembers = new ArrayList<FamilyMember>();

                    // 160934 meters is 100 miles
                    for (FamilyMember member : members) {
                        // 100 miles times 1609.34 metres per mile gives 160934 metres; your own
                        // member is included if it is in the list and shown on the map, at
                        // distance 0.
                        if (member.showOnMap() && myLoc.distanceTo(member.getLocation()) <= 160934.0F) {
                            nearByMembers.add(member);
                        }
                    }

                    flyToMembers(nearByMembers);
                    // After this, onResume passes false, so returning to the screen keeps the
                    // current camera instead of zooming again.
                    MainMapActivity.isVisible = true;

                    doZoom = true;
                }
            }
        }

        // The saved camera position is restored only on the first showing, before isVisible is
        // set.
        if (!doZoom && !MainMapActivity.isVisible && MainMapManager.sLastCameraPosition != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(MainMapManager.sLastCameraPosition));
        }
    }

    private void flyToMember(FamilyMember member) {
        if (member != null && member.location != null) {
            // Zoom is never lowered: from 10 it goes to 14, while at 16 it stays at 16.
            float level = Math.max(mMap.getCameraPosition().zoom, 14.0F);

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(member.location.getPoint(), level), MAP_ANIMATION_DURATION_MS, null);
        }
    }

    private void flyToMembers(List<FamilyMember> active_members) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();

        // The start values are inverted extremes, so the first valid point sets both the minimum
        // and the maximum.
        boolean validPointFound = false;
        double minLon = 180;
        double maxLon = -180;
        double minLat = 180;
        double maxLat = -180;
        for (FamilyMember member : active_members) {
            if (member.location != null) {
                builder.include(member.location.getPoint());

                minLon = Math.min(minLon, member.location.getLongitude());
                maxLon = Math.max(maxLon, member.location.getLongitude());
                minLat = Math.min(minLat, member.location.getLatitude());
                maxLat = Math.max(maxLat, member.location.getLatitude());
                validPointFound = true;
            }
        }

        if (validPointFound) {
            // Takes the larger of the longitude and latitude spans, so tall groups fit as well as
            // wide ones; lon 2..5 and lat 10..11 give 3.
            final double lonDelta = Math.max(Math.abs(maxLon - minLon), Math.abs(maxLat - minLat));

            // We need to know the number of pixels of the display to do this
            final DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Worked example: if the width from pixelsToDp is 360 and the delta is 1 degree, then
            // 360*360/256 = 506.25, log2 of that is about 8.98, and minus 1 gives about 7.98. A
            // single member gives a delta of 0, so the division yields infinity and the cap below
            // turns it into 14.
            double zoomLevel = Math.log(BroadcastHelper.pixelsToDp(mActivity, metrics.widthPixels) * 360 / (lonDelta * 256.0)) / Math.log(2.0) - 1.0;

            zoomLevel = Math.min(zoomLevel, 14.0);

            // The camera centres on the middle of the bounds built from the same points.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), (float) zoomLevel), MAP_ANIMATION_DURATION_MS, null);
        }
    }

    /**
     * Update the markers with the given member list
     * 
     * @param updatedMemberList
     */
    private void update(List<FamilyMember> updatedMemberList) {
        boolean found = false;

        for (FamilyMember returnedMember : updatedMemberList) {
            found = false;
            // Each matched member is removed from mMemberList, so whatever is left after the outer
            // loop is members missing from the update.
            for (int j = mMemberList.size() - 1; j >= 0; j--) {
                final FamilyMember prevMember = mMemberList.get(j);

                if (prevMember.getId().equals(returnedMember.getId())) {
                    found = true;

                    mMemberList.remove(j);

                    // A change in position, first name or avatar refreshes the drawn marker.
                    if (!BroadcastHelper.areEqual((Object) prevMember.getLatLng(), (Object) returnedMember.getLatLng())
                            || !BroadcastHelper.areEqual(prevMember.getFirstName(), returnedMember.getFirstName())
                            || !BroadcastHelper.areEqual(prevMember.avatar, returnedMember.avatar)) {
                        updateMarker(returnedMember);
                    }

                    // A change in battery or wifi only refreshes the member that the info window
                    // and dialogs read through mFamilyMemberMap.
                    if (!BroadcastHelper.areEqual(Float.valueOf(prevMember.getBattery()), Float.valueOf(returnedMember.getBattery()))
                            || !BroadcastHelper.areEqual(Boolean.valueOf(prevMember.getWifiState()), Boolean.valueOf(returnedMember.getWifiState()))) {
                        updateFamilyMemberMap(returnedMember);
                        found = true;
                    }

                    break;
                }
            }

            if (!found) {
                // Members not seen before get a marker, unless they are not shown on the map.
                createMarkerAndPutInMap(mMap, returnedMember);
            }
        }

        // Remove extra markers
        for (FamilyMember prevMember : mMemberList) {
            // The leftover entries are members absent from the update, so their pins are taken off
            // the map.
            final FamilyMemberMarker groupMemb = mMemberMarkerMap.get(prevMember.id);

            if (groupMemb != null) {
                groupMemb.remove();
            }
        }

        mMemberList = updatedMemberList;
    }

    /**
     * Stores the newer member object under its marker id, so the next info window or dialog reads
     * current battery and wifi state.
     */
    private void updateFamilyMemberMap(FamilyMember member) {
        final FamilyMemberMarker familyMemberMarker = mMemberMarkerMap.get(member.id);
        if (familyMemberMarker != null) {
            final String markerId = familyMemberMarker.getMarkerId();
            if (!TextUtils.isEmpty(markerId)) {
                mFamilyMemberMap.put(markerId, member);
            }
        }
    }

    private void updateMarker(FamilyMember member) {
        final FamilyMemberMarker familyMemberMarker = mMemberMarkerMap.get(member.id);
        if (familyMemberMarker != null) {
            if (member != null) {
                // Passes new data to the existing marker; members without a marker are ignored.
                familyMemberMarker.setFamilyMember(member);
            } else {
                familyMemberMarker.remove();
            }
        }
    }

    /**
     * Broadcasts the request that doInvalidateZoomToUser handles.
     */
    public static void zoomToUser(Context context, String memberId, String circleId) {
        final Intent intent = new Intent(context.getPackageName() + ACTION_ZOOM_TO_USER);
        intent.putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId);
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        context.sendBroadcast(intent);
    }

    /**
     * Markers not in mFamilyMemberMap get null, and so the map's default info window; low battery
     * takes precedence over disabled wifi.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        View v = null;

        if (mFamilyMemberMap.containsKey(marker.getId())) {
            final FamilyMember member = mFamilyMemberMap.get(marker.getId());

            if (member != null && member.location != null) {
                if (member.location.isBatteryLow()) {
                    Analytics.logEvent("low_battery_tooltip_show");
                    return mActivity.getLayoutInflater().inflate(R.layout.low_battery_info_window_layout, null);
                } else if (member.location.isWifiDisabled()) {
                    Analytics.logEvent("disabled_wifi_tooltip_show");
                    return mActivity.getLayoutInflater().inflate(R.layout.disabled_wifi_info_window_layout, null);
                }
            }

            // For some reason, returning null here and no content
            // here makes the info window
            // to show as
            // "Empty Info Window"
            // So here's the cheaper way out of it.
            v = new LinearLayout(mActivity);

            // Text colour 0 is fully transparent, so this gives the window content that shows
            // nothing.
            final TextView blank = new TextView(mActivity);
            blank.setText("a");
            blank.setTextColor(0);

            ((LinearLayout) v).addView(blank);
        }

        return v;
    }

    /**
     * Uses the same precedence as getInfoWindow and returns true only when a warning dialog was
     * shown.
     */
    @Override
    public boolean onInfoWindowClick(Marker marker) {
        boolean bInfoWindowClicked = false;

        if (mFamilyMemberMap.containsKey(marker.getId())) {
            final FamilyMember member = mFamilyMemberMap.get(marker.getId());
            if (member != null && member.location != null) {
                if (member.location.isBatteryLow()) {
                    Analytics.logEvent("low_battery_dialog_show");
                    infoWindowAlertDialog(R.string.low_battery_warning_short, R.string.low_battery_warning);

                    bInfoWindowClicked = true;
                } else if (member.location.isWifiDisabled()) {
                    Analytics.logEvent("disabled_wifi_dialog_show");
                    infoWindowAlertDialog(R.string.wifi_off_warning_short, R.string.wifi_off_warning);

                    bInfoWindowClicked = true;
                }
            }
        }
        return bInfoWindowClicked;
    }

    @Override
    public void onMapClick(LatLng point) {
        // The clear runs only when something is selected, so ordinary map taps cause no clear.
        if (MainMapManager.isMemberSelected()) {
            // Tapping the map clears the member selection.
            MainMapManager.clearSelection(mActivity);
        }
    }

    /**
     * Infowindow alert dialog for display low battery charge or wifi disabled
     * 
     * @param title
     *            resource ID of title string
     * @param message
     *            resource ID of message string
     */
    private void infoWindowAlertDialog(int title, int message) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        alertDialog.setTitle(title).setMessage(message).setPositiveButton(R.string.ok_caps, null);

        final AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * True from the first load that drew a marker onward, matching the single ACTION_LOADED
     * broadcast.
     */
    public boolean hasLoaded() {
        return mLoaded;
    }
}
