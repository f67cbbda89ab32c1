/*
 * Gson container mapping a JSON "places" array onto a list of PlaceInfo records.
 */
package com.miritec.android.places.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Places {
    @SerializedName("places") public List<PlaceInfo> places;
}
