/*
 * Callbacks a map view makes as the user drags and zooms the map.
 */
package com.miritec.android.ui.zonealerts;

/**
 * Told by the map view when the map is dragged, when the drag stops and when the zoom level
 * changes.
 */
public interface PanZoomListener {
    void onPan();

    void onPanStopped();

    void onZoomChanged();
}
