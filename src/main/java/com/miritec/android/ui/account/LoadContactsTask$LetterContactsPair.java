package com.miritec.android.ui.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.first_user_experience.Contact;

import java.util.ArrayList;

/**
 * One list section holds a title (a letter or the recommended label) and its contacts. It is
 * parcelable so it can travel in a result bundle.
 */
public class LoadContactsTask$LetterContactsPair
implements Parcelable {
    public static final Parcelable.Creator<LoadContactsTask$LetterContactsPair> CREATOR = new LetterContactsPairCreator();
    public ArrayList<Contact> contacts;
    public String letter;

    /**
     * Reads in the order writeToParcel writes, letter then contacts, so the two must change
     * together.
     */
    public LoadContactsTask$LetterContactsPair(Parcel parcel) {
        this.letter = parcel.readString();
        this.contacts = new ArrayList<Contact>();
        parcel.readTypedList(this.contacts, Contact.CREATOR);
    }

    public LoadContactsTask$LetterContactsPair(String letter, ArrayList<Contact> contacts) {
        this.letter = letter;
        this.contacts = contacts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.letter);
        parcel.writeTypedList(this.contacts);
    }
}
