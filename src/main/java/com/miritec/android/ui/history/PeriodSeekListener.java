/*
 * Reacts to the user dragging the period slider: it turns auto-centring back on, refreshes the
 * list, and animates the map to the record at the slider's position. Letting go of the slider logs
 * a history event.
 */
package com.miritec.android.ui.history;

import android.widget.SeekBar;

import com.miritec.android.history.HistoryRecord;

/** Sliding through the day: the map centres on the place the slider is on. */
class PeriodSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final HistoryActivity activity;

    PeriodSeekListener(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so only the user's own drags move the map.
        if (!fromUser) {
            return;
        }
        activity.autoCenter = true;
        activity.refreshList();
        HistoryRecord record = activity.getRecordAt(activity.getIndexFromProgress());
        // A missing or inactive record leaves the map where it is, which matches the records that
        // get no map item.
        if (record != null && !record.isInactive()) {
            activity.mapView.getController().animateTo(new HistoryItem(record).getPoint());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.logHistoryEvent();
    }
}
