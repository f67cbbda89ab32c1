/*
 * Map pin for a crime report, identified by its crime-type string and carrying an optional
 * CrimeInfo. Parcelling writes the MapPin fields, then the type, then the info, and the parcel
 * constructor reads them back in that order. Because getId returns crimeType, two crimes of the
 * same type share an id.
 */
package com.miritec.android.map.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.map.MapPin;

public class Crime extends MapPin implements Parcelable {

    public Crime(String crimeType, Location location) {
        super(location);
        this.crimeType = crimeType;
    }

    public Crime(Parcel parcel) {
        super(parcel);
        // Field initializers run after super(), so the default values are replaced here by the
        // parcelled ones.
        this.crimeType = parcel.readString();
        // The class loader lets readParcelable find CrimeInfo's CREATOR; a null written by
        // writeToParcel reads back as null.
        this.crimeInfo = parcel.readParcelable(CrimeInfo.class.getClassLoader());
    }

    public String crimeType = "";
    CrimeInfo crimeInfo = new CrimeInfo();

    @Override
    public String getId() {
        return crimeType;
    }

    public void setCrimeInfo(CrimeInfo newCrimeInfo) {
        this.crimeInfo = newCrimeInfo;
    }

    public CrimeInfo getCrimeInfo() {
        return crimeInfo;
    }

    public static final Creator<Crime> CREATOR = new Creator<Crime>() {
        @Override
        public Crime createFromParcel(Parcel source) {
            return new Crime(source);
        }

        @Override
        public Crime[] newArray(int size) {
            return new Crime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(crimeType);
        // writeParcelable records the class name before the contents, which is what readParcelable
        // needs to rebuild the object.
        dest.writeParcelable(crimeInfo, 0);
    }

}
