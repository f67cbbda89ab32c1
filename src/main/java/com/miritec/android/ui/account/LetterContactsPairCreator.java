/*
 * Rebuilds LoadContactsTask.LetterContactsPair objects from a parcel through the pair's parcel
 * constructor, and makes typed arrays of pairs when the framework needs them.
 */
package com.miritec.android.ui.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a contact section back from a parcel.
 */
class LetterContactsPairCreator implements Parcelable.Creator<LoadContactsTask.LetterContactsPair> {

    @Override
    public LoadContactsTask.LetterContactsPair createFromParcel(Parcel parcel) {
        return new LoadContactsTask.LetterContactsPair(parcel);
    }

    @Override
    public LoadContactsTask.LetterContactsPair[] newArray(int size) {
        return new LoadContactsTask.LetterContactsPair[size];
    }
}
