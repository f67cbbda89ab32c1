/*
 * Keeps the selected member id and the last camera position in static fields, so they are shared
 * by every manager instance and read directly by MainMapFragment. Selection changes are announced
 * through broadcasts whose action is the package name followed by a constant, which the fragment
 * matches by suffix. Each instance adds the overlays to its map, reports whether the map may be
 * shown, and switches between the hybrid and normal map types as the zoom crosses 16.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.map.base.MapManager;
import com.miritec.android.utils.TimeFormatter;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.AddressFormatter;

public class MainMapManager extends MapManager {
    private static final String METRIC_KEY_LAST_UPDATED = "last_updated";
    
    public static final String ACTION_CLEAR_SELECTION = ".MainMapManager.ACTION_CLEAR_SELECTION";
    public static final String ACTION_SELECT_MEMBER = ".MainMapManager.ACTION_SELECT_MEMBER";
    
    /**
     * Overwritten on every camera change and read by MainMapFragment to seed the next MapView's
     * camera.
     */
    public static CameraPosition sLastCameraPosition;
    private static String sSelectedMemberId;
    
    private FamilyOverlay mFamilyOverlay;
    private PerfectCircleOverlay mPerfectCircleOverlay;
    private PlacesOverlay mPlacesOverlay;
    private RemindersOverlay mRemindersOverlay;
    private float mCurZoomLevel = -1.0f;
    
    public static void clearSelection(Context context) {
        // Broadcasts only when a selection actually existed, so repeated clears stay silent.
        if (sSelectedMemberId != null) {
            sSelectedMemberId = null;
            context.sendBroadcast(new Intent(context.getPackageName() + ACTION_CLEAR_SELECTION));
        }
    }
    
    public static String getSelectedMemberId() {
        return sSelectedMemberId;
    }
    
    public static boolean isMemberSelected() {
        return sSelectedMemberId != null;
    }
    
    public static boolean isShowable(Context context, boolean familyLoaded) {
        CircleDataManager cdm = CircleDataManager.getInstance(context);
        // Showable means the data was updated within the last 300000 ms or is loaded, and the
        // family overlay has loaded; data updated six minutes ago and not loaded gives false even
        // with the family loaded.
        long cutoff = System.currentTimeMillis() - 300000; // getting older than 5 minutes
        return (cdm.getLastUpdateTime() >= cutoff || cdm.isLoaded()) && familyLoaded;
    }
    
    private static void recordMetric(Context context, String memberId) {
        // -1 is recorded when the id is empty or the member can't be found.
        long lastUpdateTime = -1;
        if (!TextUtils.isEmpty(memberId)) {
            FamilyMember familyMember = CircleDataManager.getInstance(context).getFamilyMemberById(memberId);
            if (familyMember != null) {
                lastUpdateTime = TimeFormatter.toSeconds(familyMember.getLastLocationUpdate());
            }
        }
        Analytics.trackEvent("mini-profile", METRIC_KEY_LAST_UPDATED, lastUpdateTime);
    }
    
    public static void selectMember(Context context, String memberId) {
        // Ignored when the id is unchanged (TextUtils.equals treats two nulls as equal) or when
        // the session is blocked. Passing null while someone is selected stores null but sends
        // ACTION_SELECT_MEMBER, not ACTION_CLEAR_SELECTION.
        if (!TextUtils.equals(memberId, sSelectedMemberId) && !SessionManager.getInstance(context).isBlocked()) {
            recordMetric(context, memberId);
            sSelectedMemberId = memberId;
            Intent intent = new Intent(context.getPackageName() + ACTION_SELECT_MEMBER);
            intent.putExtra(".CustomIntent.EXTRA_MEMBER_ID", memberId);
            context.sendBroadcast(intent);
        }
    }

    public MainMapManager(FragmentActivity activity, MapView view) {
        super(activity, view);
    }
    
    public void doOnMapVisible(FamilyMember member) {
        // Zooming is skipped until the family overlay has loaded; the second argument is true when
        // the activity is not visible.
        if (mFamilyOverlay != null && mFamilyOverlay.hasLoaded()) {
            mFamilyOverlay.setZoomLevel(member, !MainMapActivity.isVisible);
        }
    }
    
    public boolean isShowable() {
        // Returns false until loadOverlays has created the family overlay.
        return isShowable(mActivity, mFamilyOverlay == null ? false : mFamilyOverlay.hasLoaded());
    }

    @Override
    public void loadOverlays() {
        // Four overlays are kept in fields for later use, while the last three added below are
        // held only through addOverlay.
        mFamilyOverlay = new FamilyOverlay(mActivity, mMap);
        mPlacesOverlay = new PlacesOverlay(mActivity, mMap);
        mRemindersOverlay = new RemindersOverlay(mActivity, mMap);
        mPerfectCircleOverlay = new PerfectCircleOverlay(mActivity, mMap);
        
        addOverlay(mFamilyOverlay);
        addOverlay(mPlacesOverlay);
        addOverlay(mRemindersOverlay);
        addOverlay(mPerfectCircleOverlay);
        addOverlay(new CrimeOverlay(mActivity, mMap));
        addOverlay(new SexOffenderOverlay(mActivity, mMap));
        addOverlay(new PublicOfficeOverlay(mActivity, mMap));
    }
    
    @Override
    public void onCameraChange(CameraPosition position) {
        super.onCameraChange(position);
        float newZoom = position.zoom;

        // Update the map type
        if (mCurZoomLevel < 0) {
            mCurZoomLevel = newZoom;
        }
        if (newZoom >= 16.0f && mCurZoomLevel < 16.0f) {
            if (!AddressFormatter.shouldKeepMapType()) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); // change map type when crossing the threshold
            }
        } else if (newZoom < 16.0f && mCurZoomLevel >= 16.0f) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // change map type when crossing the threshold
        }
        mCurZoomLevel = newZoom;
        sLastCameraPosition = position;
    }
}
