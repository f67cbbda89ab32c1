/*
 * Holds one backend reply as a status code and body text, both fixed once constructed.
 */
package com.gallevo.sdk.utilities;

/**
 * An answer of the SDK's backend: the HTTP status and the body.
 */
public class HttpResponse {
    public final int statusCode;
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
