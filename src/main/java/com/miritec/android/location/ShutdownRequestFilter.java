/*
 * Volley request filter that picks out the requests tagged with one service instance.
 */
package com.miritec.android.location;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the queued requests that were made for the given service (tagged with it).
 */
class ShutdownRequestFilter implements RequestQueue.RequestFilter {
    private final Context service;

    ShutdownRequestFilter(Context service) {
        this.service = service;
    }

    @Override
    public boolean apply(Request<?> request) {
        // Compares by identity, so only requests tagged with this very object match, as
        // PutLocationTask tags them.
        return request.getTag() == service;
    }
}
