/*
 * Turns a distance in metres into the accuracy sentence through a string resource that takes one
 * argument.
 */
package com.miritec.android.utils;

import android.content.Context;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.ImageUtils;

/** Location figures as the older screens show them. */
public final class LocationFormatter {

    private LocationFormatter() {
    }

    /** A location's accuracy, given in meters, shown in feet or miles: "Within 33 ft". */
    public static String formatAccuracy(Context context, float meters) {
        // ImageUtils.formatDistance formats the distance first; the result then fills the single
        // argument of accuracy_within.
        return context.getString(R.string.accuracy_within, ImageUtils.formatDistance(meters));
    }
}
