// Stand-in for Play services maps (not served by any registry): a plain FrameLayout that draws no
// tiles. It holds one GoogleMap, handed out through getMapAsync on the main thread; the lifecycle
// calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this, null);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
