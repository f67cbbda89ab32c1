/*
 * Draws a marker for every member of the active circle that has a valid location and is shown on
 * the map, and moves the camera only when what should be framed changes. The selected member id is
 * static, so every launcher in the process shares it. launch and clearSelection change it and
 * broadcast the change, and the receiving screens call showMembers to redraw. The map type follows
 * the mode and, in auto mode, the zoom reported to the camera listener. Calls made before setMap
 * draw nothing.
 */
package com.miritec.android.map;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;

/**
 * The members of the active circle on the main map, one marker each, and which member is selected.
 * The selection is kept for the process and told to the screens by the ACTION_SELECT_MEMBER and
 * ACTION_CLEAR_SELECTION broadcasts. Map modes: 0 auto (satellite from zoom 16), 1 street, 2
 * satellite. The members are drawn once the map is ready.
 */
public class MapMemberLauncher implements GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {
    public static final String ACTION_SELECT_MEMBER = ".MainMapManager.ACTION_SELECT_MEMBER";
    public static final String ACTION_CLEAR_SELECTION = ".MainMapManager.ACTION_CLEAR_SELECTION";
    /**
     * Zoom used when framing one member: the selected one, or the only one drawn.
     */
    private static final float MEMBER_ZOOM = 15f;

    /**
     * Null when no member is selected; shared by all instances for the life of the process.
     */
    private static String sSelectedMemberId;

    private final Context mContext;
    private GoogleMap mMap;
    private int mMapMode;
    /** What the camera was last moved to show: a member's id, or "" for all members. */
    private String mFramed;

    public MapMemberLauncher(Context context, int mapMode) {
        mContext = context;
        mMapMode = mapMode;
    }

    /** The map to draw on, once it is ready. */
    public void setMap(GoogleMap map) {
        mMap = map;
        // Listeners are set before the first draw, so camera moves made while framing already
        // update the map type in auto mode.
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraChangeListener(this);
        setMapMode(mMapMode);
        showMembers();
    }

    public static boolean isMemberSelected() {
        return sSelectedMemberId != null;
    }

    public static String getSelectedMemberId() {
        return sSelectedMemberId;
    }

    /** Selects the member; fromPillar tells whether the tap came from the member list. */
    public static void launch(Context context, String memberId, boolean fromPillar) {
        // An empty id, or the member already selected, changes nothing and sends no broadcast, so
        // tapping the selected marker again does not cause a redraw.
        if (!TextUtils.isEmpty(memberId) && !memberId.equals(sSelectedMemberId)) {
            sSelectedMemberId = memberId;
            // The action is prefixed with the package name, so a receiver must register that full
            // string to hear it.
            Intent intent = new Intent(context.getPackageName() + ACTION_SELECT_MEMBER);
            intent.putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId);
            intent.putExtra(".CustomIntent.EXTRA_FROM_PILLAR", fromPillar);
            context.sendBroadcast(intent);
        }
    }

    /** Drops the selection; nothing is sent when no member was selected. */
    public static void clearSelection(Context context) {
        if (sSelectedMemberId != null) {
            sSelectedMemberId = null;
            context.sendBroadcast(new Intent(context.getPackageName() + ACTION_CLEAR_SELECTION));
        }
    }

    public void setMapMode(int mode) {
        mMapMode = mode;
        if (mMap != null) {
            applyMapType(mMap.getCameraPosition());
        }
    }

    private void applyMapType(CameraPosition camera) {
        // Example: mode 0 at zoom 15.9 gives the normal map and at 16.0 the hybrid one. Mode 1,
        // and any mode other than 0 and 2, is always normal. In mode 0, a null camera keeps the
        // normal map.
        boolean satellite = mMapMode == 2 || (mMapMode == 0 && camera != null && camera.zoom >= 16f);
        mMap.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Draws the located members of the active circle. The camera moves when what it should show
     * changes: the selected member, or all members.
     */
    public void showMembers() {
        if (mMap == null) {
            return;
        }
        // Cleared before the circle is read, so with no active circle or no member list the map is
        // left empty instead of keeping old markers.
        mMap.clear();
        Circle circle = CircleManager.getInstance(mContext).getActiveCircle();
        if (circle == null || circle.getFamilyMembers() == null) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng selected = null;
        int count = 0;
        for (FamilyMember member : circle.getFamilyMembers()) {
            if (member.hasValidLocation() && member.showOnMap()) {
                LatLng point = member.getLatLng();
                Marker marker = mMap.addMarker(new MarkerOptions().position(point).title(member.firstName));
                // The member id rides on the marker, so onMarkerClick can select the member
                // without a lookup.
                marker.setTag(member.id);
                bounds.include(point);
                count++;
                // A selected member without a valid or shown location is never drawn, so selected
                // stays null and the camera frames all members instead.
                if (member.id.equals(sSelectedMemberId)) {
                    selected = point;
                }
            }
        }
        // frame is the selected id when that member was drawn, "" when any member was drawn, and
        // null when none was; null leaves the camera alone. Example: with two members drawn and
        // none selected, frame is "". The first call fits both in view, and later redraws with the
        // same frame skip the camera, so the user's own panning is kept.
        String frame = selected != null ? sSelectedMemberId : count > 0 ? "" : null;
        if (frame == null || frame.equals(mFramed)) {
            return;
        }
        mFramed = frame;
        if (selected != null) {
            // Only the move to a selected member is animated; framing all members jumps.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(selected, MEMBER_ZOOM));
        } else if (count == 1) {
            // One member makes bounds of a single point, so it gets the same fixed zoom as a
            // selected member instead of a fit to bounds.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.build().getCenter(), MEMBER_ZOOM));
        } else {
            // Fits all drawn members with 100 pixels of padding on each side.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        launch(mContext, (String) marker.getTag(), false);
        // Returning true marks the tap as handled, so the map's own reaction to a marker tap does
        // not run; the selection broadcast leads to the redraw.
        return true;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Only auto mode depends on zoom; the other modes were already applied by setMapMode.
        if (mMapMode == 0) {
            applyMapType(position);
        }
    }
}
