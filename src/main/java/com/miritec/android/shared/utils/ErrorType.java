/*
 * Maps HTTP statuses to failure kinds; the enum also has kinds that no status maps to.
 */
package com.miritec.android.shared.utils;

/**
 * What kind of failure an API call ended in, from the HTTP status or the server's error code.
 */
public enum ErrorType {
    ERROR,
    ERROR_EMAIL,
    ERROR_FB,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    UNAVAILABLE;

    /** The type of an HTTP status code: 401, 403, 404 and 503 have their own, the rest is ERROR. */
    public static ErrorType fromCode(int httpCode) {
        // Only 401, 403, 404 and 503 map to their own values; 500 or 400 give ERROR, and
        // ERROR_EMAIL and ERROR_FB are never returned here.
        switch (httpCode) {
            case 401:
                return UNAUTHORIZED;
            case 403:
                return FORBIDDEN;
            case 404:
                return NOT_FOUND;
            case 503:
                return UNAVAILABLE;
            default:
                return ERROR;
        }
    }

    /**
     * Same mapping as fromCode under another name.
     */
    public static ErrorType fromStatusCode(int httpCode) {
        return fromCode(httpCode);
    }
}
