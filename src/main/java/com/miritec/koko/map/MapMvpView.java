/*
 * The calls a map presenter makes on its view: clearMarkers removes the markers, showMarker adds
 * one item, and handleLifecycleEvent forwards the activity's steps.
 */
package com.miritec.koko.map;

import com.miritec.koko.lifecycle.ActivityEvent;
import com.miritec.koko.map.items.MapItem;
import com.miritec.koko.mvp.MvpView;

/**
 * The map screen's view: it shows items as markers and follows the hosting activity's life.
 */
public interface MapMvpView extends MvpView {
    void clearMarkers();

    void showMarker(MapItem mapItem);

    void handleLifecycleEvent(ActivityEvent activityEvent);
}
