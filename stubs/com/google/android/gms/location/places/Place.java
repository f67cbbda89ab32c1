// Stand-in for Play services places, old API (not served by any registry): a place as the
// picker and the places APIs hand it out.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    List<Integer> getPlaceTypes();

    /** 0 (free) to 4 (very expensive); negative when unknown. */
    int getPriceLevel();

    Uri getWebsiteUri();
}
