/*
 * Holds a device contact in a form that survives parcelling: three strings and two string lists,
 * written and read back in one fixed order. getName and toString build display text from whichever
 * name parts are set.
 */
package com.miritec.android.first_user_experience;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A person from the device's contacts: name, lookup key, emails and phone numbers. Parcelable, so
 * that lists of contacts travel in intents and result bundles.
 */
public class Contact implements Parcelable {
    private final String firstName;
    private final String lastName;
    private final String lookupKey;
    /**
     * The getters return these lists directly, so callers fill them in place.
     */
    private final List<String> emails = new ArrayList<>();
    private final List<String> phones = new ArrayList<>();

    public Contact(String firstName, String lastName, String lookupKey) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.lookupKey = lookupKey;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    /** First and last name, whichever are known. */
    public String getName() {
        // ("Ann", null) gives "Ann", (null, "Lee") gives "Lee", and both give "Ann Lee". With
        // neither set, the first name comes back, possibly null.
        if (TextUtils.isEmpty(lastName)) {
            return firstName;
        }
        return TextUtils.isEmpty(firstName) ? lastName : firstName + " " + lastName;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<String> getPhones() {
        return phones;
    }

    @Override
    public String toString() {
        return getName() + " (" + lookupKey + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: first name, last name, lookup key, emails,
        // phones; a mismatch shifts every field.
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(lookupKey);
        dest.writeStringList(emails);
        dest.writeStringList(phones);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            Contact contact = new Contact(in.readString(), in.readString(), in.readString());
            // readStringList fills the final lists in place, because they cannot be reassigned.
            in.readStringList(contact.emails);
            in.readStringList(contact.phones);
            return contact;
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
