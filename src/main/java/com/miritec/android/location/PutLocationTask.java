/*
 * Runs synchronously as a task-queue operation. It reads the location, authorization string, mode
 * and extras from the service request. From these it builds the headers and queues a PUT on the
 * shared Volley queue. It then blocks on a RequestFuture and turns the outcome into a TaskResults
 * bundle. The request is tagged with the given context, which lets ShutdownRequestFilter cancel
 * it.
 */
package com.miritec.android.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.shared.utils.Base64Encoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Puts one location to the server (PUT locations) through the service's Volley queue, with the
 * request's authorization: the position, mode and accuracy in the Geolocation header and the
 * extras' texts as base64 JSON in X-Location-Metadata. Blocks until the answer; the request is
 * tagged with the service, which cancels it when it goes away.
 */
class PutLocationTask implements TaskQueueService.RequestOperation {
    /**
     * Longest wait for the server's answer before the operation reports a connection error.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final RequestQueue queue;

    PutLocationTask(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public Bundle performOperation(Context context, ServiceRequest request) {
        Location location = (Location) request.getParcelable(LocationRequestService.PARAM_SENDLOC);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", request.getString(LocationRequestService.PARAM_AUTH_STR));
        // For example, latitude 37.5, longitude -122.1, altitude 10.0, mode "int" and accuracy
        // 20.0 give "geo:37.5,-122.1,10.0;lmode=int;u=20.0".
        headers.put("Geolocation", "geo:" + location.getLatitude() + "," + location.getLongitude() + ","
                + location.getAltitude() + ";lmode=" + request.getString(LocationRequestService.PARAM_LMODE)
                + ";u=" + location.getAccuracy());
        headers.put("X-Location-Metadata", Base64Encoder.encode(metadata(request.getBundle(LocationRequestService.PARAM_EXTRAS))
                .toString().getBytes(), 2));

        // Trailing slashes are stripped from the base URL so that appending "/locations" never
        // produces a double slash.
        String url = Life360Platform.getBaseUrl(context).replaceAll("/+$", "") + "/locations";
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the success and the error listener. The override returns the
        // headers built above for this request.
        StringRequest put = new StringRequest(Request.Method.PUT, url, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // Tagged with the context object itself, which ShutdownRequestFilter compares by identity.
        put.setTag(context);
        queue.add(put);
        try {
            // Only whether an answer arrived matters. The response body is ignored.
            future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return TaskResults.success();
        } catch (ExecutionException e) {
            // Volley reports failures as a VolleyError cause. A failure with no HTTP response,
            // such as no network, is reported as status 0.
            VolleyError error = (VolleyError) e.getCause();
            return TaskResults.connectionError(error.networkResponse == null ? 0 : error.networkResponse.statusCode);
        } catch (InterruptedException | TimeoutException e) {
            return TaskResults.connectionError(0);
        }
    }

    /** The extras' non-empty texts. */
    private static JSONObject metadata(Bundle extras) {
        JSONObject metadata = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only non-empty strings are sent. Extras of other types are left out.
                if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                    try {
                        metadata.put(key, value);
                    } catch (JSONException e) {
                        // a key that JSON refuses is left out
                    }
                }
            }
        }
        return metadata;
    }
}
