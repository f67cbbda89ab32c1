/*
 * Validates id strings handed to the SDK and writes failed operation results to the SDK log.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.GallevoOperationResult;

/**
 * Checks of the ids an app passes in: no control characters and none of \ / " '.
 */
public final class InputValidator {

    private InputValidator() {
    }

    public static boolean isValidInputParameter(String parameter) {
        // Null and empty strings fail before any character is examined.
        if (parameter == null || parameter.isEmpty()) {
            return false;
        }
        for (int i = 0; i < parameter.length(); i++) {
            char c = parameter.charAt(i);
            // Any ISO control character, backslash, slash, double quote or single quote fails the
            // whole string; for example "a/b" returns false and "abc" returns true.
            if (Character.isISOControl(c) || "\\/\"'".indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static void logError(GallevoOperationResult result) {
        // The result must not be null, because its toString is called.
        Logger.error(result.toString());
    }
}
