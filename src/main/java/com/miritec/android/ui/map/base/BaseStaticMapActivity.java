/*
 * Base activity that passes its lifecycle on to the subclass's MapView, as the maps library
 * requires, and shows a single marked point on it. The saved state from onCreate is kept and given
 * to MapView.onCreate in the first onStart, after the subclass's layout has made the view.
 * centerOnPoint() waits for the map asynchronously, then replaces any markers with one and hides
 * the spinner.
 */
package com.miritec.android.ui.map.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Base of the older screens that show one point on a small map that does not move: the screen
 * names its map view and its spinner, the map view follows the screen's life, and
 * centerOnPoint() puts the marker on the map, centres it, and takes the spinner away.
 */
public abstract class BaseStaticMapActivity extends FragmentActivity {
    /** How close the map shows the point. */
    static final float ZOOM = 15f;

    /**
     * The bundle from onCreate, kept until the map view exists; it is null on a fresh start.
     */
    private Bundle mapState;
    /**
     * Makes MapView.onCreate run once per activity, even though onStart runs again after each
     * stop.
     */
    private boolean mapCreated;

    protected abstract ProgressBar getMapSpinner();

    protected abstract MapView getMapView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapState = savedInstanceState;
    }

    /** The map view is made by the screen's layout in onCreate; it is created on the first start. */
    @Override
    protected void onStart() {
        super.onStart();
        // A subclass without a map view skips all the forwarding.
        if (getMapView() != null) {
            if (!mapCreated) {
                getMapView().onCreate(mapState);
                mapCreated = true;
            }
            getMapView().onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getMapView() != null) {
            getMapView().onResume();
        }
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the map before super is called, the reverse of the order
        // used for start and resume.
        if (getMapView() != null) {
            getMapView().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (getMapView() != null) {
            getMapView().onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (getMapView() != null) {
            getMapView().onDestroy();
        }
        super.onDestroy();
    }

    /** Shows the point with its marker in the middle of the map, once the map is ready. */
    protected void centerOnPoint(final LatLng point, final BitmapDescriptor marker) {
        // Unlike the lifecycle methods, this does not check for a null map view. The callback runs
        // on the main thread once the map is ready.
        getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Clearing first means repeated calls leave only the latest marker on the map.
                map.clear();
                map.addMarker(new MarkerOptions().position(point).icon(marker));
                // Jumps without animation to the point at zoom ZOOM.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM));
                // The spinner stays until the map is ready; a subclass may return null when it has
                // no spinner.
                if (getMapSpinner() != null) {
                    getMapSpinner().setVisibility(View.GONE);
                }
            }
        });
    }
}
