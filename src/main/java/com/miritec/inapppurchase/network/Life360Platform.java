/*
 * Builds the Retrofit client behind Life360Api. It reads the saved auth token, adds an auth
 * interceptor and a response logger to OkHttp, and registers a Gson converter with the 1/0-aware
 * boolean adapter plus an RxJava2 call adapter. Each construction builds a new client, so
 * PremiumNetworkUtils, which creates one per request, reads the stored token again each time.
 */
package com.miritec.inapppurchase.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.miritec.android.core.network.AuthInterceptorBase;
import com.miritec.android.core.network.Life360PlatformBase;
import com.miritec.android.core.network.ResponseLoggerInterceptor;
import com.miritec.android.settings.data.SettingsPrefs;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Life360Platform extends Life360PlatformBase {

    private Life360Api api;

    public Life360Platform(Context context) {
        super();
        // authToken is inherited from Life360PlatformBase, and it must be set before the
        // interceptor below is built because its value is passed in.
        authToken = SettingsPrefs.getAuthToken(context);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Interceptors run in the order added, so the auth interceptor handles each request before
        // the logger.
        httpClientBuilder.addInterceptor(new AuthInterceptor(context, authToken));
        httpClientBuilder.addInterceptor(new ResponseLoggerInterceptor(context));

        String baseUrl = getBaseUrl(context);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl + "/")
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        api = retrofit.create(Life360Api.class);
    }

    public Life360Api getLife360Api() {
        return api;
    }

    public Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only primitive boolean fields use BooleanSerializer; boxed Boolean fields keep Gson's
        // default handling.
        gsonBuilder.registerTypeAdapter(boolean.class, new JsonSerializers.BooleanSerializer());
        return gsonBuilder.create();
    }

    private class AuthInterceptor extends AuthInterceptorBase {
        AuthInterceptor(Context context, String authToken) {
            super(context, authToken);
        }

        /**
         * This returns false for every header and token pair.
         */
        @Override
        public boolean shouldUseBasicAuth(String authHeader, String authToken) {
            return false;
        }
    }
}
