/*
 * Wraps HttpClient.send with one method per shape of call, so the older model classes name only
 * the URL and their params or JSON. Every call blocks and returns the raw ApiResponse, error
 * statuses included. The two Gson getters hand out the same shared Gson for reading the models.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.core.network.Life360Platform;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The older model classes' API calls, one per HTTP method, and the Gson that reads their models.
 */
public final class ApiClient {
    private ApiClient() {
    }

    public static Gson getInstance() {
        return Life360Platform.getGson();
    }

    public static Gson getGson() {
        // Same instance as getInstance.
        return getInstance();
    }

    public static HttpClient.ApiResponse get(Context context, String url) throws IOException, JSONException {
        return HttpClient.send(context, "GET", url, null, null);
    }

    /** A GET with the parameters in the query. */
    public static HttpClient.ApiResponse get(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        return HttpClient.send(context, "GET", url, params, null);
    }

    public static HttpClient.ApiResponse post(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        // Params go as a form body; a null map still sends an empty form.
        return HttpClient.send(context, "POST", url, params, null);
    }

    public static HttpClient.ApiResponse post(Context context, String url, JSONObject json)
            throws IOException, JSONException {
        // The JSON object is the body, sent as application/json.
        return HttpClient.send(context, "POST", url, null, json);
    }

    public static HttpClient.ApiResponse put(Context context, String url, JSONObject json)
            throws IOException, JSONException {
        return HttpClient.send(context, "PUT", url, null, json);
    }

    public static HttpClient.ApiResponse delete(Context context, String url) throws IOException, JSONException {
        // Sends no params and no body.
        return HttpClient.send(context, "DELETE", url, null, null);
    }

    /** Creates a thing: a POST of the form. */
    public static HttpClient.ApiResponse create(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        // Same request as post with params.
        return post(context, url, params);
    }

    /** Updates a thing: a PUT of the form. */
    public static HttpClient.ApiResponse update(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        // Unlike put, which sends JSON, this sends the params as a form body.
        return HttpClient.send(context, "PUT", url, params, null);
    }
}
