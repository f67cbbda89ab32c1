/*
 * Keeps one family member's map marker and accuracy circle in step with that member's location and
 * avatar. The MarkerOptions and CircleOptions always hold the wanted state, so a marker or circle
 * created later picks it up, and any live Marker or Circle is updated alongside them. The avatar
 * is rendered to a bitmap off the main thread: each drawable invalidation starts a
 * DrawableToMapMarkerTask, and its result sets the icon. add() puts the circle on the map at once
 * but creates the marker only once an icon exists, while remove() takes both off and clears the
 * flags.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.belroria.android.c.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miritec.android.AppExecutors;
import com.miritec.android.data.map.MapLocation;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.views.MapRoundAvatarDrawable;

public class FamilyMemberMarker {
	/**
	 * Null until addMarker runs and again after remove(), so every setter checks it before
	 * touching the live marker.
	 */
	private Marker mMarker;
	private Circle mCircle;
	private MapLocation mPosition;
	private MapRoundAvatarDrawable mDrawable;
	private MarkerOptions mMarkerOptions;
	private CircleOptions mCircleOptions;
	private GoogleMap mMap;

	/**
	 * Set by add() and cleared by remove(), so a render task that finishes late knows whether it
	 * may still create the marker.
	 */
	private boolean mShowOnMap = false;
	/**
	 * Requested visibility only; the marker is actually shown only when this is true and a
	 * position is known.
	 */
	private boolean mVisible = true;
	private boolean mSelected = false;

	private OnAddListener mAddListener;

	/**
	 * Called from addMarker with the marker just created, after any info window for a selected
	 * marker has been opened.
	 */
	public abstract static class OnAddListener {
		public abstract void onAdd(Marker marker);
	}

	/**
	 * Renders the avatar drawable in the background; onPostExecute runs on the main thread, where
	 * map objects may be changed.
	 */
	class DrawableToMapMarkerTask extends AsyncTask<Void, Void, BitmapDescriptor> {

		@Override
		protected BitmapDescriptor doInBackground(Void... params) {
			return mDrawable.toBitmapDescriptor();
		}

		@Override
		protected void onPostExecute(BitmapDescriptor bmp) {
			// A failed render leaves the previous icon and marker untouched.
			if(bmp == null || mDrawable == null)
				return;

			// The first icon goes into the options. The marker is created only if add() was called
			// and remove() has not run since. Later renders update the options and any live marker.
			if(mMarkerOptions != null && mMarkerOptions.getIcon() == null) {
				mMarkerOptions.anchor(mDrawable.getAnchorX(), mDrawable.getAnchorY());
				mMarkerOptions.icon(bmp);
				if(mMarker == null && mShowOnMap && mMap != null) {
					addMarker();
				}
			}
			else {
				mMarkerOptions.anchor(mDrawable.getAnchorX(), mDrawable.getAnchorY());
				mMarkerOptions.icon(bmp);
				if(mMarker != null) {
					mMarker.setAnchor(mDrawable.getAnchorX(), mDrawable.getAnchorY());
					mMarker.setIcon(bmp);
					// A selected marker reopens its info window after the icon swap.
					if(mSelected) {
						mMarker.showInfoWindow();
					}
				}
			}
		}
	}

	public FamilyMemberMarker(Context context, FamilyMember familyMember) {
		mDrawable = new MapRoundAvatarDrawable(context);
		// The callback is attached before setFamilyMember, so any invalidation the drawable raises
		// while taking the member starts a render.
		mDrawable.setCallback(mDrawableCallback);

		mMarkerOptions = new MarkerOptions();
		mMarkerOptions.draggable(false);

		mCircleOptions = new CircleOptions();
		mCircleOptions.fillColor(context.getResources().getColor(R.color.map_family_accuracy_circle));
		// A zero stroke width leaves only the filled accuracy area.
		mCircleOptions.strokeWidth(0);

		setFamilyMember(familyMember);
	}

	/**
	 * The drawable reports changes through this callback; only invalidation matters, because each
	 * one re-renders the whole icon.
	 */
	private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
		@Override
		public void invalidateDrawable(Drawable who) {
			// re-render the marker icon when the drawable changes
			new DrawableToMapMarkerTask().executeOnExecutor(AppExecutors.getExecutor());
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			// not interested
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			// not interested
		}
	};

	/**
	 * Callers reach this only once the options carry an icon, so the marker never appears without
	 * its avatar.
	 */
	private void addMarker() {
		if(mMap == null)
			return;

		mMarker = mMap.addMarker(mMarkerOptions);

		if(mSelected)
			mMarker.showInfoWindow();

		if(mAddListener != null)
			mAddListener.onAdd(mMarker);
	}

	public void add(GoogleMap map) {
		mMap = map;
		mShowOnMap = true;
		mCircle = mMap.addCircle(mCircleOptions);
		// No icon means no render has finished yet; the task's onPostExecute then calls addMarker
		// because mShowOnMap is now true.
		if(mMarkerOptions.getIcon() == null) {
			// Once AsyncTask completes, our marker will be added
			new DrawableToMapMarkerTask().executeOnExecutor(AppExecutors.getExecutor());
		}
		else {
			addMarker();
		}
	}

	/**
	 * With a null position the options keep their old coordinates and the marker is only hidden
	 * through setVisible.
	 */
	private void setPosition(MapLocation position) {
		mPosition = position;
		if(mPosition != null) {
			LatLng latlng = mPosition.getPoint();
			mMarkerOptions.position(latlng);
			if(mMarker != null) {
				mMarker.setPosition(latlng);
			}
			mCircleOptions.center(latlng);
			// The Maps API takes the circle radius in metres.
			mCircleOptions.radius(mPosition.getAccuracy());
			if(mCircle != null) {
				mCircle.setCenter(latlng);
				mCircle.setRadius(mPosition.getAccuracy());
			}
		}

		// Visibility depends on whether a position exists, so it is applied again after every
		// position change.
		setVisible(mVisible);
	}

	public void remove() {
		mShowOnMap = false;
		mVisible = false;
		mSelected = false;
		if(mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}
		if(mCircle != null) {
			mCircle.remove();
			mCircle = null;
		}
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		// For example, mVisible true with no known location gives false, so the marker stays
		// hidden.
		final boolean isVisible = (mVisible && mPosition != null);
		mMarkerOptions.visible(isVisible);
		if(mMarker != null) {
			mMarker.setVisible(isVisible);
		}
	}

	/**
	 * Reports the live marker, so it is false before add() has produced a marker and after
	 * remove().
	 */
	public boolean isVisible() {
		return mMarker != null && mMarker.isVisible();
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
		if(mSelected && mMarker != null) {
			mMarker.showInfoWindow();
		}

		// The accuracy circle shows only while the member is selected, independent of mVisible.
		mCircleOptions.visible(mSelected);
		if(mCircle != null) {
			mCircle.setVisible(mSelected);
		}
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setFamilyMember(FamilyMember familyMember) {
		// A member without a valid location counts as having no position, which hides the marker.
		if(familyMember != null && familyMember.hasValidLocation()) {
			setPosition(familyMember.location);
		} else {
			setPosition(null);
		}
		mDrawable.setFamilyMember(familyMember);
	}

	public void setOnAddListener(OnAddListener listener) {
		mAddListener = listener;
	}

	public String getMarkerId() {
		// Null while no marker is on the map.
		return mMarker != null ? mMarker.getId() : null;
	}

}
