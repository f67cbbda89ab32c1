/*
 * Uses the same marker list as PlaceOverlay, but a tap on a marker shows that item's title as a
 * short toast.
 */
package com.miritec.android.ui.zonealerts;

import android.graphics.drawable.Drawable;
import android.widget.Toast;

/** The circle's other places around the one being set, each with its own marker; tapped, it says its name. */
class ResultsOverlay extends PlaceOverlay {

    ResultsOverlay(Drawable marker, AddPlaceActivity activity) {
        super(marker, activity);
    }

    @Override
    protected boolean onTap(int index) {
        Toast.makeText(activity, getItem(index).getTitle(), Toast.LENGTH_SHORT).show();
        // True marks the tap as handled, so it does not pass on to the map.
        return true;
    }
}
