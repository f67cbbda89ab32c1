/*
 * Immutable label and description pair used as a list entry in FamilyMemberMedical, parcelable as
 * two strings. Its only shown constructor reads from a parcel in the same label-then-description
 * order that writeToParcel uses. equals and hashCode both handle null strings explicitly, so two
 * null labels compare and hash alike.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public final class FamilyMemberMedicalDescription implements Parcelable {

    public final String label;

    public final String description;

    public static final Creator<FamilyMemberMedicalDescription> CREATOR = new Parcelable.Creator<FamilyMemberMedicalDescription>() {

        public FamilyMemberMedicalDescription createFromParcel(Parcel source) {
            return new FamilyMemberMedicalDescription(source);
        }

        public FamilyMemberMedicalDescription[] newArray(int size) {
            return new FamilyMemberMedicalDescription[size];
        }

    };

    private FamilyMemberMedicalDescription(Parcel source) {
        label = source.readString();
        description = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(description);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyMemberMedicalDescription)) {
            return false;
        }
        FamilyMemberMedicalDescription other = (FamilyMemberMedicalDescription) object;
        // Equal only when both strings match, with null equal to null through TextUtils.equals.
        return TextUtils.equals(label, other.label) && TextUtils.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + (label == null ? 0 : label.hashCode());
        hashCode = 31 * hashCode + (description == null ? 0 : description.hashCode());
        return hashCode;
    }

}
