/*
 * Map pin for an offender, identified by name and carrying an optional OffenderInfo. writeToParcel
 * writes the MapPin fields, then the name, then the info, and the parcel constructor reads them in
 * that same order. Because getId returns the name, offenders with the same name share an id.
 */
package com.miritec.android.map.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.map.MapPin;

public class Offender extends MapPin implements Parcelable {

    public Offender(String name, Location location) {
        super(location);
        this.name = name;
    }

    public Offender(Parcel parcel) {
        super(parcel);
        this.name = parcel.readString();
        // The class loader lets readParcelable resolve OffenderInfo's CREATOR; this replaces the
        // default instance from the field initializer, and a null that was written reads back as
        // null.
        this.offenderInfo = parcel.readParcelable(OffenderInfo.class.getClassLoader());
    }

    public String name = "";
    OffenderInfo offenderInfo = new OffenderInfo();

    @Override
    public String getId() {
        // Two offenders with equal names produce equal ids.
        return name;
    }

    public void setOffenderInfo(OffenderInfo newOffenderInfo) {
        this.offenderInfo = newOffenderInfo;
    }

    public OffenderInfo getOffenderInfo() {
        return offenderInfo;
    }

    public static final Creator<Offender> CREATOR = new Creator<Offender>() {
        @Override
        public Offender createFromParcel(Parcel source) {
            return new Offender(source);
        }

        @Override
        public Offender[] newArray(int size) {
            return new Offender[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        // Flag 0 writes the info with no special return-value handling; the class name goes first
        // so readParcelable can rebuild it.
        dest.writeParcelable(offenderInfo, 0);
    }
}
