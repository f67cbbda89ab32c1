/*
 * An OkHttp interceptor that passes each request on unchanged, logs its method, URL and status
 * code at debug level, and hands the code to ApiErrorTracker before returning the response.
 */
package com.miritec.android.core.network;

import android.content.Context;

import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each API answer and counts the unauthorized ones.
 */
public class ResponseLoggerInterceptor implements Interceptor {
    private final Context context;

    public ResponseLoggerInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // A network failure propagates out of proceed, so such requests are neither logged nor
        // tracked.
        Response response = chain.proceed(request);
        Logger.debug("Life360Api", request.method() + " " + request.url() + " -> " + response.code());
        ApiErrorTracker.onResponse(context, response.code());
        return response;
    }
}
