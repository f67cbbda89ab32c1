/*
 * Map view that detects panning and zoom changes by comparing the centre and zoom level after each
 * draw with the values saved from the previous draw. It reports these to an optional
 * PanZoomListener. Only the constructor that takes a key stores the host and builds a gesture
 * detector. Its context must be a BaseMapActivity that implements both gesture listener
 * interfaces, or the casts throw ClassCastException.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.zonealerts.PanZoomListener;

public class EnhancedMapView extends MapView {

	private static final String TAG = null;
	private PanZoomListener panZoomListener;
	/**
	 * -1 matches no real zoom level, so the first draw counts as a zoom change.
	 */
	private int lastZoom = -1;
	private BaseMapActivity mapHost;
	private GestureDetector gestureDetector;
	/**
	 * Set when the centre differs from the previous frame's. It makes the next frame report onPan,
	 * and it gates onPanStopped.
	 */
	private boolean panning = false;
	private GeoPoint lastCenter;	
	
	public EnhancedMapView(Context context, AttributeSet att) {
		super(context, att);		
	}
	
	public EnhancedMapView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	public EnhancedMapView(Context context, String key) {
		super(context, key);
	
		mapHost = (BaseMapActivity)context;
		
        gestureDetector = new GestureDetector((GestureDetector.OnGestureListener)context);
        gestureDetector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener)context);
	}

	/**
	 * Runs after every frame. Example with centres A, B, B: frame 1 has no lastCenter and sets
	 * panning. Frame 2 calls onPan and keeps panning because B differs from A. Frame 3 calls
	 * onPan, sees B unchanged, calls onPanStopped, and clears panning.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas){
		super.dispatchDraw(canvas);
		
		//logic to check if the map is panning 
		if (panning && this.panZoomListener != null){
			panZoomListener.onPan();
		}
		GeoPoint cur = this.getMapCenter();
		if (lastCenter != null && lastCenter.getLatitudeE6() == cur.getLatitudeE6() && lastCenter.getLongitudeE6() == cur.getLongitudeE6()){
			if (panning && this.panZoomListener != null){
				panZoomListener.onPanStopped();
			}
			panning = false;
		}else{
			panning = true;
		}
		
		
		//logic to check if the map zoom has changed
		int curZoom = this.getZoomLevel();
		if (curZoom != lastZoom){
			if (this.panZoomListener != null){
				panZoomListener.onZoomChanged();
			}
			// Recording the level here means onZoomChanged fires once per change, not on every
			// later frame.
			lastZoom = this.getZoomLevel();
		}
		
		// Saved after both checks so the next frame compares against this frame's centre.
		lastCenter = this.getMapCenter();
	}

	/**
	 * Passing null stops all callbacks, since each one is guarded by a null check.
	 */
	public void setOnPanAndZoomListener(PanZoomListener panZoomListener){
		this.panZoomListener = panZoomListener;
	}

}
