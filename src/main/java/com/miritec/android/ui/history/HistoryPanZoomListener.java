/*
 * Turns off the history screen's auto-centring as soon as the user pans the map;
 * PeriodSeekListener turns it back on when the slider is dragged. Pan stops and zoom changes leave
 * it alone.
 */
package com.miritec.android.ui.history;

import com.miritec.android.ui.zonealerts.PanZoomListener;

/** Moving the map by hand stops it from following the period slider. */
class HistoryPanZoomListener implements PanZoomListener {
    private final HistoryActivity activity;

    HistoryPanZoomListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPan() {
        activity.autoCenter = false;
    }

    @Override
    public void onPanStopped() {
    }

    @Override
    public void onZoomChanged() {
    }
}
