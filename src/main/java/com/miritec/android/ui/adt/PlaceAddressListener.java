/*
 * Fills the given address view with the place's address when the address arrives, and skips it if
 * the settings activity is already finishing.
 */
package com.miritec.android.ui.adt;

import android.widget.TextView;

import com.miritec.android.core.models.gson.Place;

/**
 * Shows the home place's address once it is found.
 */
class PlaceAddressListener implements Place.AddressListener {
    private final ADTSettingsActivity activity;
    private final TextView addressView;

    PlaceAddressListener(ADTSettingsActivity activity, TextView addressView) {
        this.activity = activity;
        this.addressView = addressView;
    }

    @Override
    public void onAddressUpdated(Place place) {
        if (!activity.isFinishing()) {
            addressView.setText(place.getAddress());
        }
    }
}
