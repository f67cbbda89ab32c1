/*
 * Sends the older screens' requests through one shared OkHttp client, first moving the URL onto
 * the configured API address with resolve. send builds a query, a JSON body or a form from the
 * arguments, adds the stored token, and runs the call on the calling thread. It packs the status,
 * message and parsed body into an ApiResponse. Answers outside 2xx are returned, not thrown; only
 * transport failures and bodies that cannot be parsed throw.
 */
package com.miritec.android.communication.http;

import android.content.Context;
import android.net.Uri;

import com.miritec.android.core.network.Life360PlatformBase;
import com.miritec.android.settings.data.SettingsPrefs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The older screens' HTTP calls. Their URLs name the API's path after "/v3" on some host; the path
 * is sent to the API address the settings name (pref_key_debug_api_url), signed with the user's
 * token, and the JSON answer is read. A URL without "/v3/" is sent as it is.
 */
public final class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Built once on first use by client() and reused by every call.
     */
    private static OkHttpClient client;

    private HttpClient() {
    }

    /**
     * An answer: its status, the server's message and its JSON body. The older model classes read
     * the status and the object body under different names; data is the body when it is an array.
     */
    public static final class ApiResponse {
        public final int status;
        public final int statusCode;
        public final int code;
        public final String message;
        public final JSONObject json;
        public final JSONObject body;
        public final JSONArray data;

        /**
         * send always passes a non-null json, an empty object when the body was an array or empty.
         */
        ApiResponse(int status, String message, JSONObject json, JSONArray data) {
            this.status = status;
            this.statusCode = status;
            this.code = status;
            this.message = message;
            this.json = json;
            this.body = json;
            this.data = data;
        }
    }

    /** The URL at the API address of the settings. */
    public static String resolve(Context context, String url) {
        // Only the first "/v3/" counts. Example: for "host/v3/circles/5", at points at "/v3/", and
        // substring(at + 3) keeps "/circles/5", which is appended to the base with its trailing
        // slash removed.
        int at = url.indexOf("/v3/");
        if (at < 0) {
            return url;
        }
        String base = Life360PlatformBase.getBaseUrl(context);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(at + 3);
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            // The 30-second connect and read timeouts apply to every request.
            client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }
        return client;
    }

    /**
     * Sends the request. GET and DELETE carry params in the query; the others carry the JSON body
     * when one is given, else params as a form.
     */
    public static ApiResponse send(Context context, String method, String url, Map<String, String> params,
            JSONObject jsonBody) throws IOException, JSONException {
        Uri.Builder uri = Uri.parse(resolve(context, url)).buildUpon();
        RequestBody requestBody = null;
        // Method names are compared exactly, so they must be upper case; any other name takes a
        // body.
        if ("GET".equals(method) || "DELETE".equals(method)) {
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    uri.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
        } else if (jsonBody != null) {
            requestBody = RequestBody.create(JSON, jsonBody.toString());
        } else {
            // A form is built even with no params, because OkHttp needs a non-null body for POST
            // and PUT. Params with a null value are left out.
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        form.add(param.getKey(), param.getValue());
                    }
                }
            }
            requestBody = form.build();
        }
        Request.Builder request = new Request.Builder().url(uri.build().toString()).method(method, requestBody)
                .header("Accept", "application/json");
        // The token is sent as it is stored, with no scheme added here. With no token, the request
        // goes without an Authorization header.
        String token = SettingsPrefs.getAuthToken(context);
        if (token != null) {
            request.header("Authorization", token);
        }
        // Runs on the calling thread, and try-with-resources closes the response after the body is
        // read.
        try (Response response = client().newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string().trim() : "";
            JSONObject json = null;
            JSONArray data = null;
            // A body starting with "[" is kept in data. Any other non-empty body must be a JSON
            // object, or JSONException is thrown, for example on an HTML error page.
            if (text.startsWith("[")) {
                data = new JSONArray(text);
            } else if (!text.isEmpty()) {
                json = new JSONObject(text);
            }
            // When the body is an object, its errorMessage wins over the HTTP reason phrase.
            String message = json != null ? json.optString("errorMessage", response.message()) : response.message();
            return new ApiResponse(response.code(), message, json != null ? json : new JSONObject(), data);
        }
    }
}
