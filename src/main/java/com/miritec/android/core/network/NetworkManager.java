/*
 * Collects per-endpoint request statistics through an OkHttp interceptor. Each request or network
 * failure passes through record, which updates a running average, counts and a colour status in a
 * shared concurrent map. getNetworkStatus reduces the map to its worst colour.
 */
package com.miritec.android.core.network;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Request statistics per API endpoint (count, errors, average time), for the diagnostics screen.
 */
public class NetworkManager {
    /** Slower than this on average counts as YELLOW. */
    static final long SLOW_MS = 3000;

    /** GREEN works, YELLOW is slow, RED fails. */
    public enum Status {
        GREEN,
        YELLOW,
        RED
    }

    public static class EndpointStatus {
        public String url;
        public int numRequests;
        public int numErrors;
        public long avgDuration;
        public long lastRequestTs;
        public Status status = Status.GREEN;
    }

    /**
     * Keyed by "METHOD path"; written only inside the synchronized record and read without a lock
     * by getNetworkStatus.
     */
    public final Map<String, EndpointStatus> endpointStatusMap = new ConcurrentHashMap<>();

    public NetworkManager(Context context) {
    }

    public Interceptor getInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                long start = System.currentTimeMillis();
                // The key leaves out the query string, so requests differing only in their queries
                // share one entry, while different ids in the path make separate entries.
                String endpoint = request.method() + " " + request.url().encodedPath();
                try {
                    Response response = chain.proceed(request);
                    // An HTTP error status counts as a failure, but the response is still handed
                    // back to the caller.
                    record(endpoint, System.currentTimeMillis() - start, !response.isSuccessful());
                    return response;
                } catch (IOException e) {
                    // A network failure is recorded before the exception is rethrown, so the
                    // caller still sees it.
                    record(endpoint, System.currentTimeMillis() - start, true);
                    throw e;
                }
            }
        };
    }

    synchronized void record(String endpoint, long durationMs, boolean failed) {
        EndpointStatus status = endpointStatusMap.get(endpoint);
        if (status == null) {
            status = new EndpointStatus();
            status.url = endpoint;
            endpointStatusMap.put(endpoint, status);
        }
        // Running mean in integer arithmetic. With an average of 1000 over 3 requests and a new
        // 2000 ms request, the result is (3000 + 2000) / 4 = 1250, and remainders are truncated.
        status.avgDuration = (status.avgDuration * status.numRequests + durationMs) / (status.numRequests + 1);
        status.numRequests++;
        if (failed) {
            status.numErrors++;
        }
        status.lastRequestTs = System.currentTimeMillis();
        // RED reflects only the latest request, so one success turns an endpoint back to GREEN or
        // YELLOW while numErrors keeps the count. For example, an average of 3500 gives YELLOW.
        status.status = failed ? Status.RED : status.avgDuration > SLOW_MS ? Status.YELLOW : Status.GREEN;
    }

    /** The worst status of any endpoint. */
    public Status getNetworkStatus() {
        // Relies on the enum's declared order GREEN, YELLOW, RED; an empty map gives GREEN.
        Status worst = Status.GREEN;
        for (EndpointStatus status : endpointStatusMap.values()) {
            if (status.status.ordinal() > worst.ordinal()) {
                worst = status.status;
            }
        }
        return worst;
    }
}
