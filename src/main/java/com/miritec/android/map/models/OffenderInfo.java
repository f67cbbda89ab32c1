/*
 * Carries an offender's registry details (name, birth date, gender, height, weight, charges, photo
 * URL) as plain public strings and makes them Parcelable so they can travel in an Intent or
 * Bundle. writeToParcel writes the seven fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.miritec.android.map.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The registry details of an offender pin: who, how they look, what they were charged with, and
 * where their photo is.
 */
public class OffenderInfo implements Parcelable {
    public String fullName;
    public String dateOfBirth;
    public String gender;
    public String height;
    public String weight;
    public String charges;
    public String photoUrl;

    public OffenderInfo() {
    }

    /**
     * Reads must follow the order of writeToParcel exactly; a new field has to go at the same
     * position in both methods.
     */
    protected OffenderInfo(Parcel in) {
        fullName = in.readString();
        dateOfBirth = in.readString();
        gender = in.readString();
        height = in.readString();
        weight = in.readString();
        charges = in.readString();
        photoUrl = in.readString();
    }

    public static final Creator<OffenderInfo> CREATOR = new Creator<OffenderInfo>() {
        @Override
        public OffenderInfo createFromParcel(Parcel source) {
            return new OffenderInfo(source);
        }

        @Override
        public OffenderInfo[] newArray(int size) {
            return new OffenderInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(dateOfBirth);
        dest.writeString(gender);
        dest.writeString(height);
        dest.writeString(weight);
        dest.writeString(charges);
        dest.writeString(photoUrl);
    }
}
