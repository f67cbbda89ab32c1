// Stand-in for Play services maps (not served by any registry): a camera move, applied to the
// current camera and the map's size in pixels by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Step {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Step step;

    CameraUpdate(Step step) {
        this.step = step;
    }
}
