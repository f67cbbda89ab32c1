// Stand-in for Play services places, old API (not served by any registry): the place picker. The
// intent it builds names the Play services picker, which this build does not have; getPlace reads
// back a Place that the picker's result (or a test) put under EXTRA_PLACE.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
    /** Result extra holding the picked place: a Parcelable that implements Place. */
    public static final String EXTRA_PLACE = "selected_place";

    private PlacePicker() {
    }

    public static Place getPlace(Intent intent, Context context) {
        Parcelable place = intent != null ? intent.getParcelableExtra(EXTRA_PLACE) : null;
        return place instanceof Place ? (Place) place : null;
    }

    public static class IntentBuilder {
        public IntentBuilder() {
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws, unlike the library, which first checks that Play services can run.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE")
                    .setPackage("com.google.android.gms");
        }
    }
}
