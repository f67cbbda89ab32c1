/*
 * Carries the sign-up and sign-in answers between screens as one Parcelable value. New values come
 * from Builder, either fresh or through copyOf, which starts a builder from an existing value so a
 * screen changes only its own fields and then builds a new object. writeToParcel and CREATOR must
 * write and read the same fields in the same order, or every field after a mismatch is read into
 * the wrong one.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What the sign-up and sign-in screens learned about the user so far: phone number, password,
 * email, name, picture and a Facebook token. Immutable: each screen hands on a changed copy.
 */
public class UserProfileData implements Parcelable {
    /**
     * Stays 0 unless withPhoneNumber set it, because an unset int field defaults to 0.
     */
    private final int countryCode;
    private final String phoneNumber;
    private final String password;
    private final String email;
    private final String name;
    private final String firstName;
    private final String facebookToken;
    private final Uri photoUri;

    /**
     * Only Builder.build calls this, so every value is made from a builder's fields.
     */
    private UserProfileData(Builder builder) {
        countryCode = builder.countryCode;
        phoneNumber = builder.phoneNumber;
        password = builder.password;
        email = builder.email;
        name = builder.name;
        firstName = builder.firstName;
        facebookToken = builder.facebookToken;
        photoUri = builder.photoUri;
    }

    /**
     * Returns a builder, not a copy: change the fields you want, then call build. The source
     * object is left as it was; for example, copyOf(data).withPassword(p).build() keeps the phone
     * and email of data.
     */
    public static Builder copyOf(UserProfileData data) {
        Builder builder = new Builder();
        builder.countryCode = data.countryCode;
        builder.phoneNumber = data.phoneNumber;
        builder.password = data.password;
        builder.email = data.email;
        builder.name = data.name;
        builder.firstName = data.firstName;
        builder.facebookToken = data.facebookToken;
        builder.photoUri = data.photoUri;
        return builder;
    }

    /** The calling code of the phone number, e.g. 1; 0 when none was given. */
    public int getCountryCode() {
        return countryCode;
    }

    /** The national number, e.g. "4155550100". */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    /** The full name as typed on the profile step. */
    public String getName() {
        return name;
    }

    /** The first name of the account found for the phone or email, on sign-in. */
    public String getFirstName() {
        return firstName;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    /**
     * Returns false both for a null token and for an empty string.
     */
    public boolean hasFacebookData() {
        return !TextUtils.isEmpty(facebookToken);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire order, and createFromParcel reads the fields back in exactly
        // this sequence, starting with countryCode as an int.
        dest.writeInt(countryCode);
        dest.writeString(phoneNumber);
        dest.writeString(password);
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(facebookToken);
        // flags are passed on so the Uri is written the way the caller asked.
        dest.writeParcelable(photoUri, flags);
    }

    public static final Creator<UserProfileData> CREATOR = new Creator<UserProfileData>() {
        @Override
        public UserProfileData createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.countryCode = in.readInt();
            builder.phoneNumber = in.readString();
            builder.password = in.readString();
            builder.email = in.readString();
            builder.name = in.readString();
            builder.firstName = in.readString();
            builder.facebookToken = in.readString();
            // The Uri's class loader is given so the parcelled Uri can be recreated.
            builder.photoUri = in.readParcelable(Uri.class.getClassLoader());
            return builder.build();
        }

        @Override
        public UserProfileData[] newArray(int size) {
            return new UserProfileData[size];
        }
    };

    /**
     * Every field starts unset (null, or countryCode 0), and each setter returns the builder so
     * calls can be chained.
     */
    public static class Builder {
        private int countryCode;
        private String phoneNumber;
        private String password;
        private String email;
        private String name;
        private String firstName;
        private String facebookToken;
        private Uri photoUri;

        /**
         * The number and the calling code are set together, so one is never changed without the
         * other.
         */
        public Builder withPhoneNumber(String phoneNumber, int countryCode) {
            this.phoneNumber = phoneNumber;
            this.countryCode = countryCode;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
            return this;
        }

        public Builder withPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            return this;
        }

        /**
         * Copies the current fields, so the builder can be changed and built again without
         * touching objects already built.
         */
        public UserProfileData build() {
            return new UserProfileData(this);
        }
    }
}
