/*
 * OkHttp interceptor base that rewrites every request with a JSON Accept header and one
 * Authorization header before passing it on. Subclasses override shouldUseBasicAuth to choose
 * Basic client credentials for chosen paths and methods. All other requests get the raw token, or
 * no Authorization header when the token is empty.
 */
package com.miritec.android.core.network;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs API requests: with the user's token, or with the app's client credentials (Basic auth)
 * where shouldUseBasicAuth says so (sign-up, sign-in and the like).
 */
public abstract class AuthInterceptorBase implements Interceptor {
    protected final Context context;
    protected final String authToken;

    protected AuthInterceptorBase(Context context, String authToken) {
        this.context = context;
        this.authToken = authToken;
    }

    /**
     * Defaults to false, so Basic auth is only used when a subclass turns it on. It receives the
     * encoded path and the HTTP method.
     */
    public boolean shouldUseBasicAuth(String url, String verb) {
        return false;
    }

    /** The request with its Accept and Authorization headers added. */
    protected Request.Builder getRequestBuilder(Interceptor.Chain chain) {
        Request request = chain.request();
        // header() replaces any Accept value the caller set rather than adding a second one.
        Request.Builder builder = request.newBuilder().header("Accept", "application/json");
        if (shouldUseBasicAuth(request.url().encodedPath(), request.method())) {
            // Basic credentials use the package name as the user and an empty password, and they
            // take precedence over the token.
            builder.header("Authorization", Credentials.basic(context.getPackageName(), ""));
        } else if (!TextUtils.isEmpty(authToken)) {
            // The token is sent as it is, with no scheme prefix added here.
            builder.header("Authorization", authToken);
        }
        return builder;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Every request passes through unchanged apart from the headers, and the response is
        // returned as received.
        return chain.proceed(getRequestBuilder(chain).build());
    }
}
