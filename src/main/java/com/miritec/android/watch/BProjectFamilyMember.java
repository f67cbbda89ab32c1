/*
 * Holds one member's data (an optional Location, a check-in time, name, two address lines, user
 * id, two flags and a phone number), which is set only by the two constructors. parseMember builds
 * a member from a JSON object with snake_case keys and returns null unless both "id" and "name"
 * are present and non-null. parseMembers applies it across an array, and toJson writes the same
 * keys back. The Parcel constructor, writeToParcel and CREATOR let BProjectCircle pass its member
 * list through a Parcel, and their read and write order must stay in step.
 */
package com.miritec.android.watch;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BProjectFamilyMember implements Parcelable {

    /**
     * Null when the JSON lacks any of the three location keys or either coordinate is JSON null.
     */
    private Location location;
    /**
     * Zero when "checkin_time" is absent or JSON null.
     */
    private long checkinTime;
    private String name;
    private String address1;
    private String address2;
    private String userId;
    private boolean isActiveUser;
    private boolean isAddressSpecified;
    private String phoneNumber;

    /**
     * Performs no validation; parseMember ensures userId and name are non-null, but direct callers
     * may pass nulls for any reference argument.
     */
    public BProjectFamilyMember(Location location, long checkinTime, String name, String address1, String address2,
            String userId, boolean isActiveUser, boolean isAddressSpecified, String phoneNumber) {
        super();
        this.location = location;
        this.checkinTime = checkinTime;
        this.name = name;
        this.address1 = address1;
        this.address2 = address2;
        this.userId = userId;
        this.isActiveUser = isActiveUser;
        this.isAddressSpecified = isAddressSpecified;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address1 == null) ? 0 : address1.hashCode());
        result = prime * result + ((address2 == null) ? 0 : address2.hashCode());
        result = prime * result + (int) (checkinTime ^ (checkinTime >>> 32));
        result = prime * result + (isActiveUser ? 1231 : 1237);
        result = prime * result + (isAddressSpecified ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        return prime * result + ((userId == null) ? 0 : userId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            BProjectFamilyMember other = (BProjectFamilyMember) obj;
            if (address1 == null) {
                if (other.address1 != null) {
                    return false;
                }
            } else if (!address1.equals(other.address1)) {
                return false;
            }
            if (address2 == null) {
                if (other.address2 != null) {
                    return false;
                }
            } else if (!address2.equals(other.address2)) {
                return false;
            }
            if (checkinTime != other.checkinTime) {
                return false;
            } else if (isActiveUser != other.isActiveUser) {
                return false;
            } else if (isAddressSpecified != other.isAddressSpecified) {
                return false;
            } else {
                if (location == null) {
                    if (other.location != null) {
                        return false;
                    }
                } else if (!location.equals(other.location)) {
                    return false;
                }
                if (name == null) {
                    if (other.name != null) {
                        return false;
                    }
                } else if (!name.equals(other.name)) {
                    return false;
                }
                if (phoneNumber == null) {
                    if (other.phoneNumber != null) {
                        return false;
                    }
                } else if (!phoneNumber.equals(other.phoneNumber)) {
                    return false;
                }
                if (userId == null) {
                    if (other.userId != null) {
                        return false;
                    }
                } else if (!userId.equals(other.userId)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public String toString() {
        return "BProjectFamilyMember [location=" + location + ", checkinTime=" + checkinTime + ", name=" + name
                + ", address1=" + address1 + ", address2=" + address2 + ", userId=" + userId + ", isActiveUser="
                + isActiveUser + ", isAddressSpecified=" + isAddressSpecified + ", phoneNumber=" + phoneNumber + "]";
    }

    /**
     * Returns null for a null array and an empty list for an empty array; JSON-null elements are
     * skipped and entries without an id or a name are dropped. BProjectCircle.parseCircle does not
     * call this method and runs its own loop.
     */
    public static List<BProjectFamilyMember> parseMembers(JsonArray jsonArray) {
        List<BProjectFamilyMember> parsedMembers = null;
        if (null != jsonArray) {
            parsedMembers = new ArrayList<BProjectFamilyMember>();
            for (JsonElement element : jsonArray) {

                /**
                 * For json parsing only if the element is not null
                 */
                if (!element.isJsonNull()) {
                    BProjectFamilyMember member = parseMember(element.getAsJsonObject());
                    if (null != member) {
                        parsedMembers.add(member);
                    }
                }
            }
        }
        return parsedMembers;
    }

    /**
     * Returns null for a null object or when "id" or "name" is missing or JSON null. Example:
     * {"id":"u1","name":"n1"} yields a member with no location, checkinTime 0, both flags false
     * and a null phone.
     */
    public static BProjectFamilyMember parseMember(JsonObject jsonObject) {

        BProjectFamilyMember member = null;

        if (null != jsonObject) {

            String userId = null;
            if (jsonObject.has("id")) {
                final JsonElement jsonElement = jsonObject.get("id");
                if (false == jsonElement.isJsonNull()) {
                    userId = jsonElement.getAsString();
                }
            }

            Location location = null;
            // A location is built only if all three keys exist; with "lat" and "lng" but no
            // "location_accuracy", the member has no location.
            if (jsonObject.has("lat") && jsonObject.has("lng") && jsonObject.has("location_accuracy")) {

                // NaN marks a coordinate that was JSON null, so the check below can reject it.
                double lat = Double.NaN;
                if (false == jsonObject.get("lat").isJsonNull()) {
                    lat = jsonObject.get("lat").getAsDouble();
                }

                double lng = Double.NaN;
                if (false == jsonObject.get("lng").isJsonNull()) {
                    lng = jsonObject.get("lng").getAsDouble();
                }

                // A JSON-null accuracy becomes 0 while the coordinates are still used.
                float accuracy = 0f;
                if (false == jsonObject.get("location_accuracy").isJsonNull()) {
                    accuracy = jsonObject.get("location_accuracy").getAsFloat();
                }

                // create location
                if (!Double.isNaN(lat) & !Double.isNaN(lng)) {
                    // The provider string labels the Location as built by this parser; it is not
                    // written back by toJson.
                    location = new Location("parser");
                    location.setLatitude(lat);
                    location.setLongitude(lng);
                    location.setAccuracy(accuracy);
                }
            }

            long checkinTime = 0L;
            if (jsonObject.has("checkin_time")) {
                final JsonElement jsonElement = jsonObject.get("checkin_time");
                if (false == jsonElement.isJsonNull()) {
                    checkinTime = jsonElement.getAsLong();
                }
            }

            String name = null;
            if (jsonObject.has("name")) {
                final JsonElement jsonElement = jsonObject.get("name");
                if (false == jsonElement.isJsonNull()) {
                    name = jsonElement.getAsString();
                }
            }

            String address1 = null;
            if (jsonObject.has("address_1")) {
                final JsonElement jsonElement = jsonObject.get("address_1");
                if (false == jsonElement.isJsonNull()) {
                    address1 = jsonElement.getAsString();
                }
            }

            String address2 = null;
            if (jsonObject.has("address_2")) {
                final JsonElement jsonElement = jsonObject.get("address_2");
                if (false == jsonElement.isJsonNull()) {
                    address2 = jsonElement.getAsString();
                }
            }

            boolean isActiveUser = false;
            if (jsonObject.has("is_active_user")) {
                final JsonElement jsonElement = jsonObject.get("is_active_user");
                if (false == jsonElement.isJsonNull()) {
                    isActiveUser = jsonElement.getAsBoolean();
                }
            }

            boolean isAddressSpecified = false;
            if (jsonObject.has("is_address_specified")) {
                final JsonElement jsonElement = jsonObject.get("is_address_specified");
                if (false == jsonElement.isJsonNull()) {
                    isAddressSpecified = jsonElement.getAsBoolean();
                }
            }

            String mPhoneNumber = null;
            if (jsonObject.has("phone")) {
                final JsonElement jsonElement = jsonObject.get("phone");
                if (false == jsonElement.isJsonNull()) {
                    // Surrounding whitespace is trimmed and a blank value is stored as null, so "
                    // " yields no phone number.
                    final String _phone = jsonElement.getAsString().trim();
                    if (_phone.length() > 0) {
                        mPhoneNumber = _phone;
                    }
                }
            }

            // Only id and name are required; every other field keeps its default when absent.
            if (userId != null && name != null) {
                member = new BProjectFamilyMember(location, checkinTime, name, address1, address2, userId,
                        isActiveUser, isAddressSpecified, mPhoneNumber);
            }
        }
        return member;
    }

    /**
     * Returns null for a null member. Keys mirror those read by parseMember, so a member survives
     * a JSON round trip apart from the Location provider; null strings are written as JSON null,
     * and the three location keys appear only when a location is set.
     */
    public static JsonObject toJson(BProjectFamilyMember member) {
        JsonObject jsonObject = null;

        if (member != null) {
            jsonObject = new JsonObject();

            jsonObject.addProperty("id", member.userId);
            jsonObject.addProperty("name", member.name);
            jsonObject.addProperty("address_1", member.address1);
            jsonObject.addProperty("address_2", member.address2);
            jsonObject.addProperty("checkin_time", member.checkinTime);

            jsonObject.addProperty("is_active_user", member.isActiveUser);
            jsonObject.addProperty("is_address_specified", member.isAddressSpecified);
            jsonObject.addProperty("phone", member.phoneNumber);

            if (member.location != null) {
                jsonObject.addProperty("location_accuracy", member.location.getAccuracy());
                jsonObject.addProperty("lat", member.location.getLatitude());
                jsonObject.addProperty("lng", member.location.getLongitude());
            }

        }

        return jsonObject;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the Parcel.
        return 0;
    }

    /** restore object from parcel */
    public BProjectFamilyMember(Parcel in) {
        // A leading byte of 1 means a Location written by Location.writeToParcel follows; 0 means
        // none. The reads below must follow the exact order of writeToParcel.
        location = in.readByte() == 1 ? Location.CREATOR.createFromParcel(in) : null;
        checkinTime = in.readLong();
        name = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        userId = in.readString();

        // Flags travel as single bytes, 1 for true and 0 for false.
        isActiveUser = in.readByte() == 1 ? true : false;
        isAddressSpecified = in.readByte() == 1 ? true : false;
        phoneNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The presence byte lets the reader tell a null location apart from a serialized one.
        out.writeByte((byte) (location != null ? 1 : 0));
        if (location != null)
            location.writeToParcel(out, 0);
        out.writeLong(checkinTime);
        out.writeString(name);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(userId);
        out.writeByte((byte) (isActiveUser ? 1 : 0));
        out.writeByte((byte) (isAddressSpecified ? 1 : 0));
        out.writeString(phoneNumber);
    }

    /** used to convert from Parcel to an object of the class */
    public static final Parcelable.Creator<BProjectFamilyMember> CREATOR = new Parcelable.Creator<BProjectFamilyMember>() {
        @Override
        public BProjectFamilyMember createFromParcel(Parcel in) {
            return new BProjectFamilyMember(in);
        }

        @Override
        public BProjectFamilyMember[] newArray(int size) {
            return new BProjectFamilyMember[size];
        }
    };
}
