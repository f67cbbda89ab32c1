/*
 * Checked exception for API failures: the message is meant for the user, and getStatus gives an
 * ErrorType to branch on. Most constructors funnel into the (ErrorType, String) one; the Context
 * ones take the generic server-failure string instead and always set ERROR.
 */
package com.miritec.android.shared.utils;

import android.content.Context;

import com.belroria.android.c.R;

/**
 * A failed API call: the message to show and the kind of failure.
 */
public class ApiException extends Exception {
    private final ErrorType status;

    public ApiException(String message) {
        this(ErrorType.ERROR, message);
    }

    public ApiException(ErrorType status) {
        // The message is the constant's name, so ERROR gives "ERROR".
        this(status, status.name());
    }

    public ApiException(ErrorType status, String message) {
        super(message);
        this.status = status;
    }

    public ApiException(int httpCode, String message) {
        this(ErrorType.fromCode(httpCode), message);
    }

    /** A failure with the generic server-failure message. */
    public ApiException(Context context) {
        this(context, null);
    }

    /** A network failure: the generic server-failure message, with the cause kept. */
    public ApiException(Context context, Throwable cause) {
        super(context.getString(R.string.server_fail), cause);
        this.status = ErrorType.ERROR;
    }

    public ErrorType getStatus() {
        return status;
    }
}
