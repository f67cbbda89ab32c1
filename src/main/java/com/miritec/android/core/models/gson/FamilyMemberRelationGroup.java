/*
 * Immutable pair of an age group and a gender for a family member, each an enum with an UNKNOWN
 * value. The default instance uses UNKNOWN for both, and valueOf builds a new instance for any
 * pair. In a parcel each enum travels as its constant name, written and read in
 * age-group-then-gender order, and equality and hashing use just the two enum values.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

public final class FamilyMemberRelationGroup implements Parcelable {

    private static final FamilyMemberRelationGroup DEFAULT_INSTANCE;

    public static enum AgeGroup {

        ADULT,

        CHILD,

        UNKNOWN

    }

    public static enum Gender {

        FEMALE,

        MALE,

        UNKNOWN

    }

    public final AgeGroup ageGroup;

    public final Gender gender;

    public static FamilyMemberRelationGroup defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Returns a new object on every call, even for the same pair, so results must be compared with
     * equals rather than ==.
     */
    public static FamilyMemberRelationGroup valueOf(AgeGroup ageGroup, Gender gender) {
        return new FamilyMemberRelationGroup(ageGroup, gender);
    }

    static {
        DEFAULT_INSTANCE = new FamilyMemberRelationGroup(AgeGroup.UNKNOWN, Gender.UNKNOWN);
    }

    private FamilyMemberRelationGroup(AgeGroup ageGroup, Gender gender) {
        this.ageGroup = ageGroup;
        this.gender = gender;
    }

    public static final Creator<FamilyMemberRelationGroup> CREATOR = new Parcelable.Creator<FamilyMemberRelationGroup>() {

        public FamilyMemberRelationGroup createFromParcel(Parcel parcel) {
            return new FamilyMemberRelationGroup(parcel);
        }

        public FamilyMemberRelationGroup[] newArray(int size) {
            return new FamilyMemberRelationGroup[size];
        }

    };

    /**
     * Enum valueOf takes the exact names written by writeToParcel, and reading the age group
     * before the gender matches the write order.
     */
    private FamilyMemberRelationGroup(Parcel parcel) {
        ageGroup = AgeGroup.valueOf(parcel.readString());
        gender = Gender.valueOf(parcel.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ageGroup.name());
        dest.writeString(gender.name());
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyMemberRelationGroup)) {
            return false;
        }
        FamilyMemberRelationGroup other = (FamilyMemberRelationGroup) object;
        // Enum constants are singletons, so == is enough to compare them.
        return other.ageGroup == ageGroup && other.gender == gender;
    }

    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + ageGroup.hashCode();
        hashCode = 31 * hashCode + gender.hashCode();
        return hashCode;
    }

}
