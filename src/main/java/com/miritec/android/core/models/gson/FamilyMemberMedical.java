/*
 * Immutable bundle of a member's medical lists: free-text instructions, plus label and description
 * entries for doctors, conditions, medications and allergies. The shared default instance holds
 * five empty lists. Instances read from a parcel hold unmodifiable wrappers, or null where the
 * parcel held no list. writeToParcel and the parcel constructor use the same five-list order, and
 * equals and hashCode compare the lists field by field with null handled explicitly, relying on
 * FamilyMemberMedicalDescription's own equals and hashCode for entries.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class FamilyMemberMedical implements Parcelable {

    /**
     * Created through the private no-argument constructor, so every list in it is empty rather
     * than null.
     */
    private static final FamilyMemberMedical DEFAULT_INSTANCE;

    public final List<String> instructions;

    public final List<FamilyMemberMedicalDescription> doctors;

    public final List<FamilyMemberMedicalDescription> medicalConditions;

    public final List<FamilyMemberMedicalDescription> medications;

    public final List<FamilyMemberMedicalDescription> allergies;

    public static FamilyMemberMedical defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new FamilyMemberMedical();
    }

    private FamilyMemberMedical() {
        instructions = Collections.emptyList();
        doctors = Collections.emptyList();
        medicalConditions = Collections.emptyList();
        medications = Collections.emptyList();
        allergies = Collections.emptyList();
    }

    public static final Creator<FamilyMemberMedical> CREATOR = new Parcelable.Creator<FamilyMemberMedical>() {

        public FamilyMemberMedical createFromParcel(Parcel source) {
            return new FamilyMemberMedical(source);
        }

        public FamilyMemberMedical[] newArray(int size) {
            return new FamilyMemberMedical[size];
        }

    };

    /**
     * Each list is read in the order writeToParcel wrote it, and the class loader passed for the
     * description lists lets the parcel rebuild FamilyMemberMedicalDescription entries.
     * readArrayList yields null for a list written as null, and the wrapper keeps it null.
     */
    private FamilyMemberMedical(Parcel source) {
        instructions = unmodifiableListOrNull(source.readArrayList(String.class.getClassLoader()));
        doctors = unmodifiableListOrNull(source.readArrayList(FamilyMemberMedicalDescription.class.getClassLoader()));
        medicalConditions =
                unmodifiableListOrNull(source.readArrayList(FamilyMemberMedicalDescription.class.getClassLoader()));
        medications = unmodifiableListOrNull(source.readArrayList(FamilyMemberMedicalDescription.class.getClassLoader()));
        allergies = unmodifiableListOrNull(source.readArrayList(FamilyMemberMedicalDescription.class.getClassLoader()));
    }

    /**
     * Null stays null instead of becoming an empty list, so a null field survives a round trip and
     * still matches in equals; any other list is wrapped so callers cannot modify it.
     */
    private <T> List<T> unmodifiableListOrNull(List<T> list) {
        return list == null ? null : Collections.unmodifiableList(list);
    }

    /**
     * writeList writes each element according to its type, so description entries go through their
     * own writeToParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(instructions);
        dest.writeList(doctors);
        dest.writeList(medicalConditions);
        dest.writeList(medications);
        dest.writeList(allergies);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyMemberMedical)) {
            return false;
        }
        FamilyMemberMedical other = (FamilyMemberMedical) object;
        // Two null lists are equal, while a null and a non-null list are not; List.equals compares
        // elements in order, so the same entries in a different order make the instances unequal.
        return (instructions == null ? other.instructions == null : instructions.equals(other.instructions)) &&
                (doctors == null ? other.doctors == null : doctors.equals(other.doctors)) &&
                (medicalConditions == null ? other.medicalConditions == null : medicalConditions.equals(other.medicalConditions)) &&
                (medications == null ? other.medications == null : medications.equals(other.medications)) &&
                (allergies == null ? other.allergies == null : allergies.equals(other.allergies));
    }

    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + (instructions == null ? 0 : instructions.hashCode());
        hashCode = 31 * hashCode + (doctors == null ? 0 : doctors.hashCode());
        hashCode = 31 * hashCode + (medicalConditions == null ? 0 : medicalConditions.hashCode());
        hashCode = 31 * hashCode + (medications == null ? 0 : medications.hashCode());
        hashCode = 31 * hashCode + (allergies == null ? 0 : allergies.hashCode());
        return hashCode;
    }

}
