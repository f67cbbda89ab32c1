package com.miritec.android.first_user_experience;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A person from the device's contacts: name, lookup key, emails and phone numbers.
 */
public class Contact {
    private final String firstName;
    private final String lastName;
    private final String lookupKey;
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
}
