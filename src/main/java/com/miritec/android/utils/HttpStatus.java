/*
 * Holds the few status numbers the older calls compare against, plus the range test for success.
 */
package com.miritec.android.utils;

/**
 * HTTP status codes the older API calls check.
 */
public final class HttpStatus {
    public static final int OK = 200;
    public static final int NO_CONTENT = 204;

    private HttpStatus() {
    }

    /** Any 2xx status. */
    public static boolean isSuccessful(int status) {
        // The lower bound is inclusive and the upper exclusive: 204 passes, while 199 and 300 do
        // not.
        return status >= 200 && status < 300;
    }

    public static boolean isSuccess(int status) {
        // Same test as isSuccessful.
        return isSuccessful(status);
    }

    public static boolean isOk(int status) {
        return status == OK;
    }
}
