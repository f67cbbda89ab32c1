/*
 * Holds a place's fields in final fields and converts it to and from several forms: a Google
 * Places result, a database row (read from a Cursor, written as ContentValues), an Android Parcel,
 * and Gson JSON keyed by the @SerializedName names. Every path except parcel reading ends in the
 * thirteen-argument constructor. Parcel reading sets the fields directly, in the same order
 * writeToParcel writes them. Types, price level and website come only from Place or Parcel input;
 * a cursor row yields null types, -1 price level and null website.
 */
package com.miritec.android.places.data.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.location.places.Place;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miritec.utils360.CursorUtils;
import com.miritec.utils360.error.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PlaceInfo implements Parcelable {
    /**
     * Radius assigned to every place built from a Place result; fromCursor and the full
     * constructor keep whatever radius they are given.
     */
    public static final float DEFAULT_PLACE_RADIUS = 304.8F;

    @SerializedName("id") private final String id;
    @SerializedName("source") private final String source;
    @SerializedName("source_id") private final String sourceId;
    @SerializedName("owner_id") private final String ownerId;
    @SerializedName("name") private final String name;
    @SerializedName("address") private final String address;
    @SerializedName("latitude") private final double latitude;
    @SerializedName("longitude") private final double longitude;
    @SerializedName("radius") private final float radius;
    @SerializedName("selection_type") private final String selectionType;
    /**
     * Null when built from a cursor, unmodifiable when built from a Place, and a mutable ArrayList
     * when read from a Parcel.
     */
    @SerializedName("types") private final List<Integer> types;
    /**
     * Set to -1 when the instance is read from a cursor.
     */
    @SerializedName("price_level") private final int priceLevel;
    @SerializedName("website") private final String website;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side only shifts every later read onto the wrong value.
     */
    private PlaceInfo(Parcel in) {
        id = in.readString();
        source = in.readString();
        sourceId = in.readString();
        ownerId = in.readString();
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readFloat();
        selectionType = in.readString();
        types = new ArrayList<>();
        // readList fills a fresh list, so types is never null after unparceling; the class loader
        // is used to resolve the list elements.
        in.readList(types, PlaceInfo.class.getClassLoader());
        priceLevel = in.readInt();
        website = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(source);
        dest.writeString(sourceId);
        dest.writeString(ownerId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeString(selectionType);
        dest.writeList(types);
        dest.writeInt(priceLevel);
        dest.writeString(website);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlaceInfo> CREATOR = new Creator<PlaceInfo>() {
        @Override
        public PlaceInfo createFromParcel(Parcel in) {
            return new PlaceInfo(in);
        }

        @Override
        public PlaceInfo[] newArray(int size) {
            return new PlaceInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Returns the stored list itself, not a copy, so whether callers may change it depends on
     * which constructor built this instance.
     */
    public List<Integer> getTypes() {
        return types;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public String getWebsite() {
        return website;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Returns null for a null cursor, or for a row missing source_id, source or name (only the
     * latter case is logged). No move is made here, so the cursor must already sit on the wanted
     * row. The id comes from the place_id column.
     */
    public static PlaceInfo fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String id = CursorUtils.getString(cursor, "place_id");
        String source = CursorUtils.getString(cursor, "source");
        String sourceId = CursorUtils.getString(cursor, "source_id");
        String ownerId = CursorUtils.getString(cursor, "owner_id");
        String selectionType = CursorUtils.getString(cursor, "selection_type");
        String name = CursorUtils.getString(cursor, "name");
        String address = CursorUtils.getString(cursor, "address");
        double latitude = CursorUtils.getDouble(cursor, "latitude");
        double longitude = CursorUtils.getDouble(cursor, "longitude");
        float radius = CursorUtils.getFloat(cursor, "radius");

        if (sourceId == null || source == null || name == null) {
            ErrorLogger.log();
            return null;
        }
        // Types, price level and website are not stored in the database
        return new PlaceInfo(id, source, sourceId, ownerId, name, address, latitude, longitude, radius, selectionType, null, -1, null);
    }

    /**
     * Builds from a Google Places result with source "g", selection type "t" and the default
     * radius. Throws NullPointerException when the place has no address, and leaves website null
     * when there is no website URI.
     */
    public PlaceInfo(Place place) {
        this(null, "g", place.getId(), null, place.getName().toString(), Objects.requireNonNull(place.getAddress()).toString(),
                place.getLatLng().latitude, place.getLatLng().longitude,
                DEFAULT_PLACE_RADIUS, "t", Collections.unmodifiableList(place.getPlaceTypes()),
                place.getPriceLevel(), place.getWebsiteUri() == null ? null : place.getWebsiteUri().toString());
    }

    /**
     * Stores every argument as given, including the types list without copying it; null strings
     * and a null list are accepted.
     */
    public PlaceInfo(String id, String source, String sourceId, String ownerId, String name, String address, double latitude, double longitude,
                     float radius, String selectionType, List<Integer> types, int priceLevel, String website) {
        this.id = id;
        this.source = source;
        this.sourceId = sourceId;
        this.ownerId = ownerId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.selectionType = selectionType;
        this.types = types;
        this.priceLevel = priceLevel;
        this.website = website;
    }

    /**
     * Location.distanceBetween writes the distance in meters to results[0] and bearings to the
     * later slots; only the distance is returned. A null place throws NullPointerException.
     */
    public float distanceTo(PlaceInfo place) {
        float[] results = new float[3];
        Location.distanceBetween(latitude, longitude, place.latitude, place.longitude, results);
        return results[0];
    }

    /** A row of the places table for this place in the given circle (types and website not included). */
    public ContentValues toContentValues(String circleId) {
        ContentValues values = new ContentValues();
        // Every column that fromCursor reads back is written here, plus circle_id for the owning
        // circle.
        values.put("circle_id", circleId);
        values.put("place_id", id);
        values.put("source", source);
        values.put("source_id", sourceId);
        values.put("owner_id", ownerId);
        values.put("name", name);
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", radius);
        values.put("selection_type", selectionType);
        values.put("priceLevel", priceLevel);
        return values;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * TextUtils.equals accepts null, so a place with a null source returns false instead of
     * throwing.
     */
    public boolean isGeofence() {
        return TextUtils.equals(source, "l");
    }
}
