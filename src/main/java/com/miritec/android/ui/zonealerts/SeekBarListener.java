/*
 * Maps the slider's progress to an index into the activity's preset radii, in steps of 25. The
 * chosen radius is pushed to the activity, the place, the label and the map zone. When the drag
 * ends, the bar moves to the exact step.
 */
package com.miritec.android.ui.zonealerts;

import android.widget.SeekBar;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.ImageUtils;

/** The radius slider snaps to the presets (every 25): the place, the shown radius and the zone follow. */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final AddPlaceActivity activity;

    SeekBarListener(AddPlaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This picks the nearest step: progress 37 gives 1.48 and index 1, while 38 gives 1.52 and
        // index 2. The bar's maximum divided by 25 must stay within getRadiusValues, or the lookup
        // throws.
        int index = Math.round(progress / 25f);
        float radius = activity.getRadiusValues()[index];
        activity.setRadiusIndex(index);
        activity.setRadius(radius);
        if (activity.place != null) {
            activity.place.setRadius(radius);
        }
        ((TextView) activity.findViewById(Ids.txt_radius)).setText(ImageUtils.formatDistance(radius));
        activity.mapView.setZoneRadius(radius);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snaps the bar to the step, e.g. index 2 gives 50. The resulting onProgressChanged maps
        // back to the same index.
        seekBar.setProgress(activity.getRadiusIndex() * 25);
    }
}
