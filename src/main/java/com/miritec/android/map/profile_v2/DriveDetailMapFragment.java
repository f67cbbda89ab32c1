/*
 * Wraps the map view of a SupportMapFragment in a FrameLayout that reports the start of each touch
 * to an optional listener before the map handles it.
 */
package com.miritec.android.map.profile_v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The route map of the trip detail screen. It tells its listener when a touch starts on it, so
 * the scroll view around it can leave the gesture to the map.
 */
public class DriveDetailMapFragment extends SupportMapFragment {

    public interface OnMapTouchListener {
        void onMapTouch();
    }

    private OnMapTouchListener onMapTouchListener;

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        onMapTouchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout touchLayout = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Fires once per gesture, on the first finger down, and the event is still passed
                // on so the map pans and zooms as usual.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && onMapTouchListener != null) {
                    onMapTouchListener.onMapTouch();
                }
                return super.dispatchTouchEvent(event);
            }
        };
        // The wrapper is passed as the container so the map view gets its layout parameters from
        // it.
        touchLayout.addView(super.onCreateView(inflater, touchLayout, savedInstanceState));
        return touchLayout;
    }
}
