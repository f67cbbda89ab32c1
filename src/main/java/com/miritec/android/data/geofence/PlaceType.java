package com.miritec.android.data.geofence;

/**
 * The kind of a place; a place travels in a parcel as the ordinal, so the order stays.
 */
public enum PlaceType {
    /**
     * Keep the order: an ordinal read from a parcel maps back to whatever constant now sits at
     * that position.
     */
    HOME, SCHOOL, WORK, SHOP, PLAY, OTHER
}
