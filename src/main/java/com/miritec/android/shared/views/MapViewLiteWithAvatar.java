/*
 * Draws one family member's avatar as a marker at this map view's location. The constructor picks
 * the avatar drawable once, and setFamilyMember hands the member to that drawable and triggers a
 * redraw. Each redraw first runs the base redraw. It then renders the drawable to a bitmap on a
 * shared executor and adds the marker back on the main thread, so the member, the map and the
 * location must all be set before a marker appears.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.ui.views.StrokeAvatarDrawable;

public class MapViewLiteWithAvatar extends MapViewLite {
    private StrokeAvatarDrawable avatarDrawable;
    private FamilyMember member;
    private Marker marker;
    private Context context;

    public MapViewLiteWithAvatar(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("life360Prefs", 0);
        if (Features.isEnabledForActiveCircle(context, "hats") && prefs.getBoolean("pref_in_app_goodies", true)) {
            // The hat drawable is used only when the "hats" feature is enabled for the active
            // circle and the in-app goodies preference is true; a preference that was never stored
            // counts as true.
            this.avatarDrawable = new HatMapRoundAvatarDrawable(context, Features.get(context, "hats"));
        } else {
            this.avatarDrawable = new MapRoundAvatarDrawable(context, 0);
        }

        // Fixed camera offset handed to the base view on every construction: -50 on x and 180 on
        // y.
        float camX = -50;
        float camY = 180;
        this.setCameraOffset(camX, camY);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
    }


    public void setFamilyMember(final FamilyMember member) {
        this.member = member;
        this.avatarDrawable.setFamilyMember(member);
        // Without a map there is nothing to draw on, so only the member is stored; a later reDraw
        // with the map set will use it.
        if (this.googleMap != null) {
            this.reDraw();
        }
    }

    @Override
    protected void reDraw() {
        super.reDraw();
        // A missing member, map or location skips the marker, but the base redraw above still
        // runs.
        if ( this.member != null && this.googleMap != null && this.location != null) {
            new DrawableToMapMarkerTask()
                .executeOnExecutor(ApplicationComponentProvider.getExecutor());
        }
    }

    private class DrawableToMapMarkerTask extends AsyncTask<Void, Void, BitmapDescriptor> {
        @Override
        protected BitmapDescriptor doInBackground(Void... params) {
            // Rendering the avatar to a bitmap happens off the main thread; the result is handed
            // to onPostExecute.
            return avatarDrawable.toBitmapDescriptor();
        }

        @Override
        protected void onPostExecute(BitmapDescriptor bitmapDescriptor) {
            // A null descriptor adds no marker. The map and location are read here, after the
            // background step, and the anchor comes from the drawable so the right point of the
            // avatar sits on the position.
            if (bitmapDescriptor != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.draggable(false);
                markerOptions.icon(bitmapDescriptor);
                markerOptions.position(latLng);
                markerOptions.anchor(avatarDrawable.getAnchorX(), avatarDrawable.getAnchorY());
                googleMap.addMarker(markerOptions);
            }
        }
    }
}
