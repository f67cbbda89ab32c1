/*
 * Check-in request body. The constructor stores every argument as passed, with no checks, and Gson
 * serializes the final fields, renaming only the annotated ones.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CheckinRequest {
    /**
     * The receiverIds and types lists are kept by reference, so later changes to the caller's
     * lists show up in the serialized request.
     */
    public final ArrayList<String> receiverIds;
    @SerializedName("selection_type")
    public final String selectionType;
    public final String name;
    public final String source;
    @SerializedName("source_id")
    public final String sourceId;
    /**
     * Coordinates and priceLevel are primitives, so they are never null and Gson always writes
     * them. A caller without a value must still pass a number, such as 0.
     */
    @SerializedName("user_latitude")
    public final double userLatitude;
    @SerializedName("user_longitude")
    public final double userLongitude;
    public final double latitude;
    public final double longitude;
    public final String address;
    public final ArrayList<Integer> types;
    @SerializedName("price_level")
    public final int priceLevel;
    public final String website;

    public CheckinRequest(ArrayList<String> receiverIds, String selectionType, String name, String source, String sourceId, double userLatitude, double userLongitude,
                          double latitude, double longitude, String address, ArrayList<Integer> types, int priceLevel, String website) {
        this.receiverIds = receiverIds;
        this.selectionType = selectionType;
        this.name = name;
        this.source = source;
        this.sourceId = sourceId;
        this.userLatitude = userLatitude;
        this.userLongitude = userLongitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.types = types;
        this.priceLevel = priceLevel;
        this.website = website;
    }
}
