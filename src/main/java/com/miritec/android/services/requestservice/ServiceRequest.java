/*
 * Carries a request as an integer type plus one Bundle of typed extras, and moves it between
 * components as a Parcelable. Every value, including the ResultReceiver used as the reply
 * listener, is stored in and read from that single extras Bundle. writeToParcel writes the type
 * and then the Bundle, and the Parcel constructor reads them back in that same order. equals and
 * hashCode are both built from the type and the extras, so the listener also takes part in them.
 */
package com.miritec.android.services.requestservice;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.Iterator;

public class ServiceRequest implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<ServiceRequest> CREATOR = new ServiceRequestCreator();

    private int type = -1;

    private Bundle extras = new Bundle();

    public ServiceRequest(int type) {
        this.type = type;
    }

    public ServiceRequest(Parcel parcel) {
        this.type = parcel.readInt();
        this.extras = parcel.readBundle();
    }

    /**
     * Returns true when every key of first is also in second with an equal value. Keys found only
     * in second are not checked here, so callers must compare sizes first. Nested Bundles are
     * compared by size and then recursively, rather than with equals.
     */
    private static boolean bundlesEqual(Bundle first, Bundle second) {
        Iterator iterator = first.keySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return true;
            }
            String key = (String) iterator.next();
            if (!second.containsKey(key)) {
                return false;
            }
            Object firstValue = first.get(key);
            Object secondValue = second.get(key);
            if ((firstValue instanceof Bundle) && (secondValue instanceof Bundle)) {
                if ((((Bundle) firstValue).size() != ((Bundle) secondValue).size())
                        || (!bundlesEqual((Bundle) firstValue, (Bundle) secondValue))) {
                    return false;
                }
                continue;
            }
            if (((firstValue == null) && (secondValue != null)) || ((secondValue == null) && (firstValue != null))) {
                return false;
            }
            // Both values null counts as equal
            if (firstValue != null && !firstValue.equals(secondValue)) {
                return false;
            }
        }
    }

    public int getType() {
        return this.type;
    }

    /**
     * Stores the receiver in the extras under the fixed key that getListener reads back, and
     * returns this so calls can be chained.
     */
    public ServiceRequest setListener(ResultReceiver receiver) {
        this.extras.putParcelable("service_request_listener", receiver);
        return this;
    }


    public String getString(String key) {
        return this.extras.getString(key);
    }

    /**
     * Sets the loader used to resolve custom Parcelable classes when values are read out of an
     * extras Bundle that came from a Parcel.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.extras.setClassLoader(classLoader);
    }

    public void putDouble(String key, double value) {
        this.extras.putDouble(key, value);

    }

    public void putBundle(String key, Bundle value) {
        this.extras.putBundle(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        this.extras.putParcelable(key, value);
    }

    /**
     * The value is unboxed, so a null Boolean throws NullPointerException.
     */
    public void putBoolean(String key, Boolean value) {
        this.extras.putBoolean(key, value.booleanValue());
    }

    public void putString(String key, String value) {
        this.extras.putString(key, value);
    }

    public ResultReceiver getListener() {
        return (ResultReceiver) this.extras.getParcelable("service_request_listener");
    }

    /**
     * A missing key yields false, just as getDouble yields 0.0.
     */
    public Boolean getBoolean(String key) {
        return Boolean.valueOf(this.extras.getBoolean(key, false));
    }

    public double getDouble(String key) {
        return this.extras.getDouble(key, 0.0D);
    }

    public Parcelable getParcelable(String key) {
        return this.extras.getParcelable(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bundle getBundle(String key) {
        return this.extras.getBundle(key);
    }

    @Override
    public boolean equals(Object other) {
        boolean bool = true;
        if (this != other) {
            if (!(other instanceof ServiceRequest)) {
                bool = false;
            } else {
                ServiceRequest otherRequest = (ServiceRequest) other;
                // Equal sizes, together with every key of this being found in the other, mean both
                // key sets match. For example, {a, b} against {a, c} passes the size check but
                // fails at key b.
                if ((this.type != otherRequest.type)
                        || (this.extras.size() != otherRequest.extras.size())
                        || (!bundlesEqual(this.extras, otherRequest.extras))) {
                    bool = false;
                }
            }
        }
        return bool;
    }

    @Override
    public int hashCode() {

        // 527 is 17 * 31. For example, type 2 with no extras hashes to 529. Each key and its value
        // are then folded in with multiplier 31, and a null or Bundle value counts as 0.
        int i = 527 + this.type;
        for (String key : this.extras.keySet()) {
            int j = i * 31 + key.hashCode();
            Object value = this.extras.get(key);
            i = j * 31 + ((value == null || value instanceof Bundle) ? 0 : value.hashCode());
        }
        return i;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the Parcel constructor: the int first, then the Bundle.
        parcel.writeInt(this.type);
        parcel.writeBundle(this.extras);
    }
}
