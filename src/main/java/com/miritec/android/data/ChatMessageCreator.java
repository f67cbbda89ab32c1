package com.miritec.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads ChatMessages from parcels.
 */
public class ChatMessageCreator implements Parcelable.Creator<ChatMessage> {

    /**
     * Rebuilds each ChatMessage through its Parcel constructor, which must read fields in the
     * order they were written.
     */
    @Override
    public ChatMessage createFromParcel(Parcel in) {
        return new ChatMessage(in);
    }

    @Override
    public ChatMessage[] newArray(int size) {
        return new ChatMessage[size];
    }
}
