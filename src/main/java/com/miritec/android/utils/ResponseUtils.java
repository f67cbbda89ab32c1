/*
 * Checks an API answer for being non-null with a status in the 2xx range.
 */
package com.miritec.android.utils;

import com.miritec.android.communication.http.HttpClient.ApiResponse;

/**
 * Whether an answer of the API says the call worked.
 */
public final class ResponseUtils {
    private ResponseUtils() {
    }

    public static boolean isSuccessful(ApiResponse content) {
        // A null answer counts as a failure rather than throwing.
        return content != null && HttpStatus.isSuccessful(content.status);
    }
}
