/*
 * Hosts a Google MapView whose lifecycle it drives itself: the map is created, started and resumed
 * at construction and then follows activity events passed in through handleLifecycleEvent. When
 * the map becomes ready asynchronously, items are shown as markers cached by item id; a repeat id
 * only moves its marker, while a new one is added with a placeholder pin and later given an avatar
 * icon loaded off the main thread. After the map finishes loading, the camera is fitted to all
 * cached markers. New items that arrive before the map is ready are dropped, not queued.
 */
package com.miritec.koko.map;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.miritec.koko.R;
import com.miritec.koko.base_ui.ImageUtils;
import com.miritec.koko.images.ImageLoader;
import com.miritec.koko.lifecycle.ActivityEvent;
import com.miritec.koko.mvp.MvpView;
import com.miritec.koko.mvp.ScreenEvent;
import com.miritec.koko.map.items.MapAvatarItem;
import com.miritec.koko.map.items.MapItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MapViewLayout extends FrameLayout implements MapMvpView{

    private final ImageLoader imageLoader;
    @BindView(R.id.g_map) MapView mapView;
    private MapPresenter presenter;
    /**
     * Null until the getMapAsync callback runs; every use either checks for null or runs in a map
     * callback registered after it was set.
     */
    private GoogleMap googleMap = null;

    private boolean mapReady = false;
    private static final String TAG = MapViewLayout.class.getSimpleName();
    /**
     * Keyed by item id; this cache is how showMarker tells a new item from an update, and
     * clearMarkers empties it along with the map.
     */
    private Map<String, Marker> markers;

    public MapViewLayout(Context context, MapPresenter presenter, int layout) {
        super(context);
        Log.d(TAG, "map view inflating");
        markers = new HashMap<>();
        this.presenter = presenter;
        this.imageLoader = presenter.getImageLoader();
        inflateLayout(layout);
    }

    private void inflateLayout(int layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layout, this);
        ButterKnife.bind(this);
        initMap();
    }

    /**
     * Walks the ContextWrapper chain from the view's context to the first Activity, returning null
     * when no context in the chain is one.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.detachView(this);
    }

    private void initMap() {
        Log.d(TAG, "map init called");

        // A standalone MapView needs its lifecycle calls made by hand; these bring it straight to
        // the resumed state, and handleLifecycleEvent makes the later ones.
        mapView.onCreate(presenter.getSavedInstanceState());
        mapView.onStart();
        mapView.onResume();


        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                Log.d("google map status :", "ready");
                mapReady = true;
                MapViewLayout.this.googleMap = googleMap;
            }
        });
    }

    @Override
    public void addChildView(MvpView mvpView) {
        addView(mvpView.getView());
    }

    @Override
    public void removeChildViews() {
        removeAllViews();
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setChildViewState(ScreenEvent screenEvent) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void clearMarkers() {
        if (googleMap != null) {
            googleMap.clear();
        }
        markers.clear();
    }

    @Override
    public void showMarker(MapItem mapitem) {

        // A known id only moves its marker and swaps its tag; the title and icon stay as first
        // set.
        if (markers.containsKey(mapitem.getId())) {
            updateMarker(markers.get(mapitem.getId()), mapitem);
        } else {
            // Without a ready map the item is not cached either, so a later call with the same id
            // takes the add path.
            if (googleMap != null) {
                Marker marker = googleMap.addMarker(createMarkerOptions(mapitem));
                marker.setTag(mapitem);
                // The marker starts with the placeholder pin from createMarkerOptions, and the
                // loaded avatar replaces it later.
                loadMarkerIcon(marker, mapitem);
                markers.put(mapitem.getId(), marker);

                // Each new marker registers this callback again, replacing the previous one; once
                // the map has loaded, the camera fits every marker cached at that moment.
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (!markers.isEmpty()) {
                            zoomToMarkers(markers.values());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void handleLifecycleEvent(ActivityEvent activityEvent) {
        Log.d(TAG, "getting activity event " + activityEvent.getEvent());

        // The null check covers events arriving after the binding has cleared mapView.
        if (mapView != null) {
            switch (activityEvent.getEvent()) {
                case ON_START:
                    mapView.onStart();
                    break;
                case ON_RESUME:
                    mapView.onResume();
                    break;
                case ON_PAUSE:
                    mapView.onPause();
                    break;
                case ON_STOP:
                    mapView.onStop();
                    break;
                case ON_SAVED_INSTANCE_STATE:
                    // Writes the map's state into the bundle carried by the event.
                    mapView.onSaveInstanceState(activityEvent.getBundle());
                    break;
                case ON_DESTROY:
                    mapView.onDestroy();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the marker at the item's latitude and longitude; avatar items also get a title and
     * the placeholder pin, and other items keep the default marker icon.
     */
    private MarkerOptions createMarkerOptions(MapItem mapItem) {
        MarkerOptions markerOptions = new MarkerOptions().position(
                new LatLng(mapItem.getLocation().getLatitude(), mapItem.getLocation().getLongitude()));

        if (mapItem instanceof MapAvatarItem) { // if avatar, first use dummy
            MapAvatarItem mapAvatarItem = (MapAvatarItem) mapItem;
            markerOptions.title(mapAvatarItem.getName());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_avatar_pin)));
        }
        return markerOptions;
    }

    private void loadMarkerIcon(final Marker marker, MapItem mapItem) {
        if (mapItem instanceof MapAvatarItem) {
            final MapAvatarItem mapAvatarItem = (MapAvatarItem) mapItem;
            marker.setTitle(mapAvatarItem.getName());
            // The request carries the avatar URL, the name or an empty string when it is null, a
            // fixed ARGB color and the ACTIVE state; loading runs on the io scheduler and the
            // result comes back on the main thread, where marker changes must be made.
            imageLoader.loadImage(
                    getViewContext(),
                    new ImageLoader.ImageRequest(
                            mapAvatarItem.getImageUrl(),
                            mapAvatarItem.getName() != null ? mapAvatarItem.getName() : "",
                            0xFFFF00FF,
                            ImageLoader.ImageRequest.State.ACTIVE))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer() {
                        @Override
                        public void accept(Object loadedBitmap) throws Exception {
                            setMarkerIcon((Bitmap) loadedBitmap);
                        }

                        public void setMarkerIcon(Bitmap loadedBitmap) throws Exception {
                            // Draws the loaded bitmap together with the pin drawable through
                            // ImageUtils.createAvatar; if that fails, the error is logged and the
                            // placeholder pin stays.
                            try {
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                                        ImageUtils.createAvatar(loadedBitmap, BitmapFactory.decodeResource(getResources(),
                                                R.drawable.map_avatar_pin))));
                            } catch (Exception e) {
                                Log.e(TAG, "marker.setIcon error", e);
                            }
                        }
                    }, new io.reactivex.functions.Consumer() {
                        @Override
                        public void accept(Object throwable) throws Exception {
                            // Load failures are only logged, so the marker keeps its placeholder
                            // pin.
                            logError((Throwable) throwable);
                        }

                        public void logError(Throwable throwable) throws Exception {
                            Log.e(TAG, "marker.setIcon error", throwable);
                        }
                    });
        }
    }


    private void updateMarker(Marker marker, MapItem mapItem) {
        Log.d(TAG, "updating marker :" + mapItem.getId());
        marker.setPosition(new LatLng(
                mapItem.getLocation().getLatitude(),
                mapItem.getLocation().getLongitude()));
        marker.setTag(mapItem);
    }

    /**
     * Builds the smallest bounds that hold every marker and animates the camera to them with a 50
     * dp margin, which at a display density of 2.0 is 100 px.
     */
    private void zoomToMarkers(Collection<Marker> markers) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        final int padding = 50;
        CameraUpdate camerUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(getContext(), padding));
        googleMap.animateCamera(camerUpdate);
    }

    private int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // applyDimension multiplies by the display density and the cast truncates, so 50 dp at
        // density 1.5 gives 75 px and 10 dp at 1.33 gives 13 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


}
