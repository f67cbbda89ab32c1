package com.belroria.android.c.database;

import com.miritec.android.c.BaseGeofenceProvider;

/**
 * Adds nothing of its own; all behavior comes from BaseGeofenceProvider.
 */
public class GeofenceRequestProvider extends BaseGeofenceProvider {
}
