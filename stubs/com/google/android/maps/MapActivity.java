// Stand-in for the Google Maps add-on for Android, v1 (not served by any registry): the activity
// that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    /** Whether the screen shows driving directions, which the add-on's terms ask to be told. */
    protected abstract boolean isRouteDisplayed();
}
