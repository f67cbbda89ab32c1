package com.miritec.android.ui;

import com.google.android.maps.MapActivity;

/**
 * The base of the older screens that show the map add-on's MapView (the history and the place
 * screens). An EnhancedMapView made with its key reports its gestures to the activity that hosts
 * it.
 */
public abstract class BaseMapActivity extends MapActivity {
}
