/*
 * Writes the postal code of the state picked in the spinner into the state field, by looking up
 * the item's text in the activity's stateCodes map.
 */
package com.miritec.android.ui.gpscheckout;

import android.view.View;
import android.widget.AdapterView;

/** A state picked from the list goes in the state field as its postal code. */
class StateSelectedListener implements AdapterView.OnItemSelectedListener {
    private final GpsCheckoutActivity activity;

    StateSelectedListener(GpsCheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's item is turned into text and used as the key, e.g. "California" maps to
        // "CA". A name missing from the map leaves the field as it was.
        Object code = activity.stateCodes.get(String.valueOf(parent.getItemAtPosition(position)));
        if (code != null && activity.stateEdit != null) {
            activity.stateEdit.setText(String.valueOf(code));
        }
    }

    /**
     * Left empty: clearing the selection keeps whatever the state field already holds.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
