/*
 * Holds two values fixed at construction, an ImageLoader and the saved-state bundle, and gives
 * each to the attached map view through a getter; it makes no view calls itself.
 */
package com.miritec.koko.map;

import android.os.Bundle;

import com.miritec.koko.base.BasePresenter;
import com.miritec.koko.images.ImageLoader;

/**
 * The map screen's presenter: it hands the view the image loader for its markers and the state
 * the map was saved with.
 */
public class MapPresenter extends BasePresenter<MapMvpView> {
    private final ImageLoader imageLoader;
    private final Bundle savedInstanceState;

    public MapPresenter(ImageLoader imageLoader, Bundle savedInstanceState) {
        this.imageLoader = imageLoader;
        this.savedInstanceState = savedInstanceState;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public Bundle getSavedInstanceState() {
        // Returned as given, so it may be null when the caller had no saved state.
        return savedInstanceState;
    }
}
