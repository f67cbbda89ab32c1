/*
 * The Parcelable creator for ServiceRequest; rebuilding is left to ServiceRequest's parcel
 * constructor, which must read fields in the order they were written.
 */
package com.miritec.android.services.requestservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ServiceRequest from its parcel.
 */
class ServiceRequestCreator implements Parcelable.Creator<ServiceRequest> {
    @Override
    public ServiceRequest createFromParcel(Parcel parcel) {
        return new ServiceRequest(parcel);
    }

    @Override
    public ServiceRequest[] newArray(int size) {
        // The array's elements all start null.
        return new ServiceRequest[size];
    }
}
