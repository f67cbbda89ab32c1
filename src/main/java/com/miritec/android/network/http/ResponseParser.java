/*
 * Turns an HttpClient.Response into a Result that holds the same ApiResponse. Nothing is read or
 * checked, so the status and body reach the caller as they came.
 */
package com.miritec.android.network.http;

import android.content.Context;

import com.miritec.android.communication.http.HttpClient.ApiResponse;

/**
 * Reads an answer of HttpClient: its content is the status with the JSON body.
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    public static final class Result {
        public final ApiResponse content;

        Result(ApiResponse content) {
            this.content = content;
        }
    }

    public static Result parse(Context context, HttpClient.Response response) {
        return new Result(response.answer);
    }
}
