// Stand-in for Play services maps (not served by any registry): nothing to load, so it reports
// success (ConnectionResult.SUCCESS).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
