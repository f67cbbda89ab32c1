/*
 * Models a circle's place, which is read by Gson, passed between components as a Parcel and copied
 * field by field. The kind travels as an integer id everywhere, with OTHER standing in for null or
 * unknown ids, so a Place always has a non-null type after parcelling. startAddressUpdate fills in
 * the address asynchronously through GoogleApiHelper and notifies a listener, changing this
 * instance itself. Equality covers every field, while the hash uses only the id.
 */
package com.miritec.android.core.models.gson;

import android.content.Context;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.core.network.GoogleApiHelper;
import com.miritec.android.map.models.MapLocation;

/**
 * A circle's place: where it is, how far around it counts (radius in m), and what kind it is.
 */
public class Place implements Parcelable {

    /**
     * Android finds this field by name; it rebuilds a Place through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /** The kind of a place; the API sends its id. */
    public enum Type {
        /**
         * The numbers are the ids the API and parcels use, so they must not change even if
         * constants are reordered.
         */
        OTHER(0),
        HOME(1),
        SCHOOL(2),
        WORK(3),
        SHOP(4),
        PLAY(5);

        public final int id;

        Type(int id) {
            this.id = id;
        }

        /** The type with this id; OTHER for an unknown id. */
        public static Type fromId(int id) {
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public String id;
    public String circleId;
    public String ownerId;
    public String name;
    public double latitude;
    public double longitude;
    public float radius;
    public String address;
    /**
     * Starts as OTHER so a Place built without a type never has a null one.
     */
    public Type type = Type.OTHER;
    public String source;
    public String sourceId;

    public Place() {
    }

    /** A place centred on the location, e.g. one about to be created (with an empty id). */
    public Place(String id, String name, MapLocation location, float radius, String ownerId) {
        this.id = id;
        this.name = name;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = radius;
        this.ownerId = ownerId;
    }

    /**
     * A shallow copy, field by field, so changes to the copy's fields do not reach the source.
     */
    public Place(Place source) {
        id = source.id;
        circleId = source.circleId;
        ownerId = source.ownerId;
        name = source.name;
        latitude = source.latitude;
        longitude = source.longitude;
        radius = source.radius;
        address = source.address;
        type = source.type;
        this.source = source.source;
        sourceId = source.sourceId;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go in the same position
     * in both.
     */
    protected Place(Parcel in) {
        id = in.readString();
        circleId = in.readString();
        ownerId = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readFloat();
        address = in.readString();
        // fromId turns any unexpected id back into OTHER rather than failing.
        type = Type.fromId(in.readInt());
        source = in.readString();
        sourceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(circleId);
        out.writeString(ownerId);
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(radius);
        out.writeString(address);
        // A null type is written as OTHER's id, so the reader never sees an id it cannot map.
        out.writeInt(type == null ? Type.OTHER.id : type.id);
        out.writeString(source);
        out.writeString(sourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The place's id (the older screens' name for it). */
    public String getPid() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    /** The address up to its first comma. */
    public String getShortAddress() {
        // For example, "12 Main St, Springfield" gives "12 Main St"; an address with no comma is
        // returned whole, trimmed.
        return address == null ? null : address.split(",")[0].trim();
    }

    public boolean isAddressSpecified() {
        return !TextUtils.isEmpty(address);
    }

    public boolean hasValidLocation() {
        // Rejects out-of-range values and the exact point 0,0. NaN also fails, because any
        // comparison with NaN is false.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 && !(latitude == 0 && longitude == 0);
    }

    /** Told the address found for a place. */
    public interface AddressListener {
        void onAddressUpdated(Place place);
    }

    /** Looks the address of the place's centre up, off the main thread; the listener hears it when one is found. */
    public void startAddressUpdate(Context context, final AddressListener listener) {
        // The lookup runs on a worker thread, and these callbacks run on the main thread.
        GoogleApiHelper.reverseGeocode(context, latitude, longitude, new GoogleApiHelper.GeocodeCallback() {
            @Override
            public void onResponse(Address found) {
                // getMaxAddressLineIndex is -1 when the result has no lines, and in that case the
                // listener is never called.
                if (found.getMaxAddressLineIndex() >= 0) {
                    // Only the first address line is kept, and it overwrites any earlier address
                    // on this same object.
                    address = found.getAddressLine(0);
                    listener.onAddressUpdated(Place.this);
                }
            }

            @Override
            public void onError(String error) {
                // No address: the coordinates stay shown.
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Place)) {
            return false;
        }
        Place that = (Place) other;
        // Coordinates and radius are compared exactly with ==, so values that differ only by
        // rounding count as different places.
        return latitude == that.latitude && longitude == that.longitude && radius == that.radius && type == that.type
                && TextUtils.equals(id, that.id) && TextUtils.equals(circleId, that.circleId)
                && TextUtils.equals(ownerId, that.ownerId) && TextUtils.equals(name, that.name)
                && TextUtils.equals(address, that.address) && TextUtils.equals(source, that.source)
                && TextUtils.equals(sourceId, that.sourceId);
    }

    @Override
    public int hashCode() {
        // Equal places always have equal ids, so hashing on id alone agrees with equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Place[" + id + " " + name + " " + latitude + "," + longitude + " r=" + radius + " " + type + "]";
    }
}
