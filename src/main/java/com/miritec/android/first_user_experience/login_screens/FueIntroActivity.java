/*
 * Holds only the nested LoadingResult, a Parcelable that intents carry with the intro's findings.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the intro learned about the device before sign-in or sign-up, handed from screen to screen
 * of that flow. The intro screen itself is FueIntroCarouselActivity.
 */
public class FueIntroActivity {

    public static class LoadingResult implements Parcelable {
        /** The device's own number, when it can be read, and the calling code of its region. */
        public String nationalNumber;
        public int countryCode;
        /** The first account on the device that is an email address. */
        public String email;
        /** The name the user is known by, e.g. from an invitation. */
        public String name;

        public LoadingResult() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them. A new field has to be
         * added to both in the same place, or every later field reads the wrong value.
         */
        protected LoadingResult(Parcel in) {
            nationalNumber = in.readString();
            countryCode = in.readInt();
            email = in.readString();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(nationalNumber);
            dest.writeInt(countryCode);
            dest.writeString(email);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            // 0: the parcel holds no file descriptors.
            return 0;
        }

        /**
         * Android rebuilds the object from a parcel through this CREATOR, which newArray also uses
         * for typed arrays.
         */
        public static final Creator<LoadingResult> CREATOR = new Creator<LoadingResult>() {
            @Override
            public LoadingResult createFromParcel(Parcel in) {
                return new LoadingResult(in);
            }

            @Override
            public LoadingResult[] newArray(int size) {
                return new LoadingResult[size];
            }
        };
    }
}
