/*
 * Turns a map point back into an address in the background and writes it into the address field on
 * the UI thread. Only points[0] is used, and at most one address is asked for.
 */
package com.miritec.android.ui.zonealerts;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.miritec.android.shared.utils.Logger;

import java.util.List;

/** Looks up the street address of the place's point and puts it in the address field. */
class ReverseGeocodeTask extends AsyncTask<GeoPoint, Void, String> {
    private final AddPlaceActivity activity;
    private final Geocoder geocoder;

    ReverseGeocodeTask(AddPlaceActivity activity) {
        this.activity = activity;
        this.geocoder = new Geocoder(activity.getApplicationContext());
    }

    @Override
    protected String doInBackground(GeoPoint... points) {
        try {
            // The E6 integers are divided back to degrees, e.g. 37421999 becomes 37.421999.
            List<Address> found = geocoder.getFromLocation(points[0].getLatitudeE6() / 1E6, points[0].getLongitudeE6() / 1E6, 1);
            return found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
        } catch (Exception e) {
            Logger.warn("ReverseGeocodeTask", "no address: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        // When nothing was found, the field keeps whatever the user typed.
        if (address != null) {
            activity.addressEdit.setText(address);
        }
    }
}
