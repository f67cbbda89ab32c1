/*
 * A queue operation that turns an address string into a platform Address, asking the geocoder for
 * one match. The caller supplies the LruCache, whose keys combine the address with both bound
 * corners when any corner is nonzero. Only successful lookups are cached, so failures are looked
 * up again next time.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.services.TaskQueueService;

import java.io.IOException;
import java.util.List;

/**
 * The position of an address (PARAM_ADDRESS), within the request's bounds when it has them, from
 * the platform geocoder; the found Address goes back under PARAM_ADDRESS. Answers are cached by
 * address and bounds. An address the geocoder does not know is a data error; a geocoder that
 * cannot be reached is a connection error.
 */
class GeocodeTask implements TaskQueueService.RequestOperation {
    private final LruCache<String, Address> cache;

    GeocodeTask(LruCache<String, Address> cache) {
        this.cache = cache;
    }

    private static boolean isBounded(ServiceRequest request) {
        // Bounds count as present when any of the four values is nonzero; all four at zero is read
        // as no bounds.
        return request.getDouble(LocationRequestService.PARAM_SW_LAT) != 0 || request.getDouble(LocationRequestService.PARAM_SW_LON) != 0
                || request.getDouble(LocationRequestService.PARAM_NE_LAT) != 0 || request.getDouble(LocationRequestService.PARAM_NE_LON) != 0;
    }

    protected String cacheKey(ServiceRequest request) {
        String address = request.getString(LocationRequestService.PARAM_ADDRESS);
        // The key is the address alone when unbounded, otherwise the address, a bar and the two
        // corner keys, so the same address in different bounds is cached separately.
        return !isBounded(request) ? address : address + "|"
                + LocationRequestService.formatLatLonKey(request.getDouble(LocationRequestService.PARAM_SW_LAT), request.getDouble(LocationRequestService.PARAM_SW_LON))
                + LocationRequestService.formatLatLonKey(request.getDouble(LocationRequestService.PARAM_NE_LAT), request.getDouble(LocationRequestService.PARAM_NE_LON));
    }

    protected List<Address> lookUp(Geocoder geocoder, ServiceRequest request) throws IOException {
        String address = request.getString(LocationRequestService.PARAM_ADDRESS);
        // At most 1 result, since only the first Address is used.
        return !isBounded(request) ? geocoder.getFromLocationName(address, 1)
                : geocoder.getFromLocationName(address, 1, request.getDouble(LocationRequestService.PARAM_SW_LAT),
                request.getDouble(LocationRequestService.PARAM_SW_LON), request.getDouble(LocationRequestService.PARAM_NE_LAT),
                request.getDouble(LocationRequestService.PARAM_NE_LON));
    }

    @Override
    public Bundle performOperation(Context context, ServiceRequest request) {
        String key = cacheKey(request);
        Address found = cache.get(key);
        if (found == null) {
            try {
                List<Address> results = lookUp(new Geocoder(context), request);
                if (results == null || results.isEmpty()) {
                    // Null or empty results are not cached; the request fails as a data error.
                    return TaskResults.dataError();
                }
                found = results.get(0);
                cache.put(key, found);
            } catch (IOException e) {
                // An IOException from the geocoder is reported as a connection error.
                return TaskResults.connectionError(0);
            }
        }
        Bundle result = TaskResults.success();
        result.putParcelable(LocationRequestService.PARAM_ADDRESS, found);
        return result;
    }
}
