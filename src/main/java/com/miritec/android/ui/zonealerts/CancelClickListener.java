/*
 * Closes the add-place screen without setting a result itself. The caller gets whatever result the
 * activity already holds.
 */
package com.miritec.android.ui.zonealerts;

import android.view.View;

/** "Cancel": leaves without a place (result 201). */
class CancelClickListener implements View.OnClickListener {
    private final AddPlaceActivity activity;

    CancelClickListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
