/*
 * Runs a search that AddressEditorActionListener left pending, on the first global layout after it
 * was asked for.
 */
package com.miritec.android.ui.zonealerts;

import android.view.View;
import android.view.ViewTreeObserver;

/** The screen was laid out again (the keyboard went): a search asked for meanwhile runs now. */
class ContentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AddPlaceActivity activity;
    private final View content;

    ContentLayoutListener(AddPlaceActivity activity, View content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void onGlobalLayout() {
        // The flag is cleared before the search starts, so later layouts, including any the search
        // itself causes, do not run it again.
        if (activity.pendingSearch) {
            activity.pendingSearch = false;
            new SearchClickListener(activity).onClick(content);
        }
    }
}
