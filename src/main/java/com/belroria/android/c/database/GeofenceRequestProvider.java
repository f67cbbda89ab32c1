package com.belroria.android.c.database;

import com.miritec.android.provider.BaseProvider;

/**
 * Adds nothing of its own; all behavior comes from BaseProvider, the geofence requests' queue.
 */
public class GeofenceRequestProvider extends BaseProvider {
}
