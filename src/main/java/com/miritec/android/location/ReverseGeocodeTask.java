/*
 * Fills in GeocodeTask's two hooks for a reverse lookup. Both the cache key and the geocoder query
 * are taken from the request's latitude and longitude.
 */
package com.miritec.android.location;

import android.location.Address;
import android.location.Geocoder;
import android.support.v4.util.LruCache;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.io.IOException;
import java.util.List;

/**
 * The address at a position (PARAM_LATITUDE, PARAM_LONGITUDE) from the platform geocoder; it goes
 * back under PARAM_ADDRESS, cached by formatLatLonKey. A position without an address is a data
 * error.
 */
class ReverseGeocodeTask extends GeocodeTask {

    ReverseGeocodeTask(LruCache<String, Address> cache) {
        super(cache);
    }

    @Override
    protected String cacheKey(ServiceRequest request) {
        // Uses the same key format as LocationRequestService, so the cache stays consistent with
        // it.
        return LocationRequestService.formatLatLonKey(request.getDouble(LocationRequestService.PARAM_LATITUDE),
                request.getDouble(LocationRequestService.PARAM_LONGITUDE));
    }

    @Override
    protected List<Address> lookUp(Geocoder geocoder, ServiceRequest request) throws IOException {
        // Asks the geocoder for at most one address.
        return geocoder.getFromLocation(request.getDouble(LocationRequestService.PARAM_LATITUDE),
                request.getDouble(LocationRequestService.PARAM_LONGITUDE), 1);
    }
}
