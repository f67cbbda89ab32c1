/*
 * Times each call from handing it down the OkHttp chain to getting the response back, then logs
 * the method, URL, status code and elapsed milliseconds.
 */
package com.miritec.android.debug;

import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor of debug builds: logs each request as it goes on the wire, with its answer's
 * status and time.
 */
public class DebugInterceptor implements Interceptor {
    private static final String TAG = "DebugInterceptor";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        // If proceed throws, nothing is logged and the exception reaches the caller. The time
        // covers all the work done below this interceptor.
        Response response = chain.proceed(request);
        Logger.debug(TAG, request.method() + " " + request.url() + " -> " + response.code() + " in "
                + (System.currentTimeMillis() - start) + " ms");
        return response;
    }
}
