/*
 * Sends a request through the older communication HttpClient and wraps its status-and-JSON answer.
 * send wraps the answer in a Response, and get and post pass that on through ResponseParser.parse.
 * The single enum constant makes INSTANCE the one shared client.
 */
package com.miritec.android.network.http;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

/**
 * The HTTP client of the Google Now token calls: get and post hand back the parsed answer; send
 * hands back the answer as it came. The requests go the way of the older API calls
 * (communication.http.HttpClient).
 */
public enum HttpClient {
    INSTANCE;

    /** An answer as it came: status and JSON body. */
    public static final class Response {
        public final com.miritec.android.communication.http.HttpClient.ApiResponse answer;

        Response(com.miritec.android.communication.http.HttpClient.ApiResponse answer) {
            this.answer = answer;
        }
    }

    public Response send(Context context, String url, String method, Map<String, String> params)
            throws IOException, JSONException {
        // The older client takes the method before the URL; null is passed for its last argument.
        return new Response(com.miritec.android.communication.http.HttpClient.send(context, method, url, params, null));
    }

    public ResponseParser.Result get(Context context, String url) throws IOException, JSONException {
        // A GET carries no parameters.
        return ResponseParser.parse(context, send(context, url, "GET", null));
    }

    public ResponseParser.Result post(Context context, String url, Map<String, String> params)
            throws IOException, JSONException {
        return ResponseParser.parse(context, send(context, url, "POST", params));
    }
}
