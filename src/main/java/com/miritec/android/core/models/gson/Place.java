package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A circle's place: where it is, how far around it counts (radius in m), and what kind it is.
 */
public class Place implements Parcelable {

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
    public Type type = Type.OTHER;
    public String source;
    public String sourceId;

    public Place() {
    }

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

    protected Place(Parcel in) {
        id = in.readString();
        circleId = in.readString();
        ownerId = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readFloat();
        address = in.readString();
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

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Place)) {
            return false;
        }
        Place that = (Place) other;
        return latitude == that.latitude && longitude == that.longitude && radius == that.radius && type == that.type
                && TextUtils.equals(id, that.id) && TextUtils.equals(circleId, that.circleId)
                && TextUtils.equals(ownerId, that.ownerId) && TextUtils.equals(name, that.name)
                && TextUtils.equals(address, that.address) && TextUtils.equals(source, that.source)
                && TextUtils.equals(sourceId, that.sourceId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Place[" + id + " " + name + " " + latitude + "," + longitude + " r=" + radius + " " + type + "]";
    }
}
