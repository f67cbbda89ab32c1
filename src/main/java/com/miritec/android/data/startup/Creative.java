/*
 * A parcelable pair of image URL and link URL. It can be built only from a parcel, through CREATOR
 * or a subclass.
 */
package com.miritec.android.data.startup;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The content a startup screen shows: an image and a link.
 */
public class Creative implements Parcelable {

    public static final Parcelable.Creator<Creative> CREATOR = new Parcelable.Creator<Creative>() {
        @Override
        public Creative createFromParcel(Parcel in) {
            return new Creative(in);
        }

        @Override
        public Creative[] newArray(int size) {
            return new Creative[size];
        }
    };

    private String imageUrl;
    private String linkUrl;

    /**
     * Reads in the same order writeToParcel writes, image first and then link. Swapping either
     * side swaps the two URLs.
     */
    protected Creative(Parcel in) {
        imageUrl = in.readString();
        linkUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString and readString carry null, so a missing URL comes back as null.
        out.writeString(imageUrl);
        out.writeString(linkUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
