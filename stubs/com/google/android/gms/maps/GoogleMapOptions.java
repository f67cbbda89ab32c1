// Stand-in for Play services maps (not served by any registry): start options of a MapView.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition camera;
    boolean mapToolbarEnabled = true;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
        return this;
    }
}
