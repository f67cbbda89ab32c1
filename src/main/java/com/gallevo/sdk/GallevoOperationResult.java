/*
 * Built only through createSuccess and createError, since the constructor is private. Success is
 * told by a null error code alone, so isSuccess never looks at the message.
 */
package com.gallevo.sdk;

/**
 * The outcome of an SDK call: success, or an error code with a message.
 */
public class GallevoOperationResult {
    private final GallevoErrorCode errorCode;
    private final String errorMessage;

    private GallevoOperationResult(GallevoErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static GallevoOperationResult createSuccess() {
        return new GallevoOperationResult(null, null);
    }

    public static GallevoOperationResult createError(GallevoErrorCode errorCode, String errorMessage) {
        return new GallevoOperationResult(errorCode, errorMessage);
    }

    public boolean isSuccess() {
        return errorCode == null;
    }

    public GallevoErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Example: a rejected drive id prints as "INVALID_DRIVE_ID: Not a valid drive id.".
        return isSuccess() ? "success" : errorCode + ": " + errorMessage;
    }
}
