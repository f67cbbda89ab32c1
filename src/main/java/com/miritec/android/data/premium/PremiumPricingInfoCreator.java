/*
 * Parcelable creator for PremiumPricingInfo: it rebuilds each one through its Parcel constructor
 * and makes arrays of the given size.
 */
package com.miritec.android.data.premium;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads PremiumPricingInfo from parcels.
 */
public class PremiumPricingInfoCreator implements Parcelable.Creator<PremiumPricingInfo> {

    @Override
    public PremiumPricingInfo createFromParcel(Parcel in) {
        return new PremiumPricingInfo(in);
    }

    @Override
    public PremiumPricingInfo[] newArray(int size) {
        return new PremiumPricingInfo[size];
    }
}
