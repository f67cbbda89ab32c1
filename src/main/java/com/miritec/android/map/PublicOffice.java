/*
 * Map pin for a public office, storing its name, address, phone and one of three office types. The
 * constructor derives a hashed id from the name and the pin's E6 coordinates, and maps a type
 * string onto the enum. The parcel constructor and writeToParcel must read and write the same
 * fields in the same order, with the type stored as its enum ordinal.
 */
package com.miritec.android.map;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.DensityUtils;

public class PublicOffice extends MapPin implements Parcelable {

    public enum OfficeType {
        FIRE_OFFICE_TYPE, POLICE_OFFICE_TYPE , HOSPITAL_OFFICE_TYPE
    };
    public String id;
    public String name;
    public OfficeType type;
    public String address;
    public String phone;

    public @Override String getId() {
        return id;
    }

    public PublicOffice(String name, Location location, String inType, String address) {
        super (location);
        // Example: name "Station" at latitude 37774900 and longitude -122419400 (E6) formats to
        // "Station37774900-122419400" before hashing, so the same name at the same spot always
        // gives the same id.
        this.id = DensityUtils.hash(String.format("%s%d%d",name, getLatitudeE6(), getLongitudeE6()));
        this.name = name;
        this.address = address;
        setAddressLines(address);
        // inType must be non-null; "fire_station" and "hospital" are recognised, and any other
        // string becomes a police office. phone is left null here.
        if (inType.equals("fire_station")) {
            this.type = OfficeType.FIRE_OFFICE_TYPE;
        } else if (inType.equals("hospital")) {
            this.type = OfficeType.HOSPITAL_OFFICE_TYPE;
        } else {
            this.type = OfficeType.POLICE_OFFICE_TYPE;
        }
    }

    public PublicOffice(Parcel parcel) {
        // Fields are read in the order writeToParcel writes them: the MapPin fields first, then
        // id, type, name, address and phone.
        super(parcel);
        this.id = parcel.readString();
        OfficeType[] types = OfficeType.values();
        // The type comes back by indexing values() with the stored ordinal, so both sides depend
        // on the enum keeping its constant order.
        this.type = types[parcel.readInt()];
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.phone = parcel.readString();
    }

    /** The office's pin: one picture per type. */
    public int getIconResource() {
        // The default branch covers POLICE_OFFICE_TYPE.
        switch (type) {
            case FIRE_OFFICE_TYPE:
                return R.drawable.pin_fire;
            case HOSPITAL_OFFICE_TYPE:
                return R.drawable.pin_hospital;
            default:
                return R.drawable.pin_police;
        }
    }

    public static final Creator<PublicOffice> CREATOR = new Creator<PublicOffice>() {
        @Override
        public PublicOffice createFromParcel(Parcel source) {
            return new PublicOffice(source);
        }

        @Override
        public PublicOffice[] newArray(int size) {
            return new PublicOffice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.phone);
    }
}
