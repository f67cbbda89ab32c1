/*
 * Holds a fixed set of circle subscription values (premium flag, monthly and yearly price, owner,
 * SKU id and tier) that can pass through an Android Parcel and be compared by value. Instances
 * come from the nested Builder, which starts from default prices, or from the Parcel constructor
 * through CREATOR. The private constructors set every field once, and the fields are final, so
 * they never change afterwards. writeToParcel and the Parcel constructor must handle the six
 * fields in the same order and with the same types.
 */
package com.miritec.android.core.models.gson;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miritec.android.shared.utils.HashUtils;

public final class CircleFeatures implements Parcelable {

    /**
     * Shared instance built with every Builder default: not premium, prices 4.99 and 49.99, and
     * null owner, SKU id and tier.
     */
    private static final CircleFeatures DEFAULT_INSTANCE = new CircleFeatures.Builder().build();

    public static CircleFeatures defaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean premium;
    public final double priceMonth;
    public final double priceYear;
    public final String ownerId;
    public final String skuId;
    public final String skuTier;

    private CircleFeatures(Builder builder) {
        premium = builder.premium;
        priceMonth = builder.priceMonth;
        priceYear = builder.priceYear;
        ownerId = builder.ownerId;
        skuId = builder.skuId;
        skuTier = builder.skuTier;
    }

    /* Parcelable */
    private CircleFeatures(Parcel in) {
        // The boolean travels as an int, and any positive value reads back as true, matching the 1
        // written below. Reads follow writeToParcel's order exactly, so reordering either side
        // mixes up the fields.
        premium = in.readInt() > 0;
        priceMonth = in.readDouble();
        priceYear = in.readDouble();
        ownerId = in.readString();
        skuId = in.readString();
        skuTier = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(premium ? 1 : 0);
        dest.writeDouble(priceMonth);
        dest.writeDouble(priceYear);
        dest.writeString(ownerId);
        dest.writeString(skuId);
        dest.writeString(skuTier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CircleFeatures> CREATOR =
            new Parcelable.Creator<CircleFeatures>() {
                @Override
                public CircleFeatures createFromParcel(Parcel in) {
                    return new CircleFeatures(in);
                }

                @Override
                public CircleFeatures[] newArray(int size) {
                    return new CircleFeatures[size];
                }
            };

    /* Object Methods */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CircleFeatures)) {
            return false;
        }

        CircleFeatures other = (CircleFeatures) o;

        // Double.compare treats two NaN prices as equal and 0.0 and -0.0 as different, unlike ==.
        // TextUtils.equals treats two nulls as equal, so an unset owner, SKU id or tier on both
        // sides compares equal.
        return premium == other.premium
                && Double.compare(priceMonth, other.priceMonth) == 0
                && Double.compare(priceYear, other.priceYear) == 0
                && TextUtils.equals(ownerId, other.ownerId)
                && TextUtils.equals(skuId, other.skuId)
                && TextUtils.equals(skuTier, other.skuTier);
    }

    @Override
    public int hashCode() {
        // Folds the same six fields that equals compares, using the 17/31 scheme. A null string
        // adds 0, and premium adds 1 or 0.
        int hash = 17;
        hash = 31 * hash + (premium ? 1 : 0);
        hash = 31 * hash + HashUtils.hashDouble(priceMonth);
        hash = 31 * hash + HashUtils.hashDouble(priceYear);
        hash = 31 * hash + (ownerId == null ? 0 : ownerId.hashCode());
        hash = 31 * hash + (skuId == null ? 0 : skuId.hashCode());
        hash = 31 * hash + (skuTier == null ? 0 : skuTier.hashCode());
        return hash;
    }

    /* Builder */
    public static class Builder {
        private boolean premium = false;
        /**
         * These prices apply whenever the price setters are not called, DEFAULT_INSTANCE included.
         */
        private double priceMonth = 4.99;
        private double priceYear = 49.99;
        private String ownerId = null;
        private String skuId = null;
        private String skuTier = null;

        /**
         * Copies all six fields from other so that single values can be changed before build.
         * other must not be null, since its fields are read directly.
         */
        public Builder from(CircleFeatures other) {
            premium = other.premium;
            priceMonth = other.priceMonth;
            priceYear = other.priceYear;
            ownerId = other.ownerId;
            skuId = other.skuId;
            skuTier = other.skuTier;
            return this;
        }

        public Builder setPremium(boolean premium) {
            this.premium = premium;
            return this;
        }

        public Builder setPriceMonth(double priceMonth) {
            this.priceMonth = priceMonth;
            return this;
        }

        public Builder setPriceYear(double priceYear) {
            this.priceYear = priceYear;
            return this;
        }

        public Builder setOwnerId(String ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder setSkuId(String skuId) {
            this.skuId = skuId;
            return this;
        }

        public Builder setSkuTier(String skuTier) {
            this.skuTier = skuTier;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several instances.
         */
        public CircleFeatures build() {
            return new CircleFeatures(this);
        }

    }
}
