/*
 * Sets the custom result code 110 rather than RESULT_CANCELED before finishing, so the caller can
 * tell this choice apart from a back press.
 */
package com.miritec.android.ui.family;

import android.view.View;

/**
 * The "already part of a family" screen's close link: gives up the invitation (result 110).
 */
class CloseClickListener implements View.OnClickListener {
    private final PartOfFamilyActivity activity;

    CloseClickListener(PartOfFamilyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(110);
        activity.finish();
    }
}
