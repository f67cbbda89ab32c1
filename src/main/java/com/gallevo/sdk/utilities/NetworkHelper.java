// Plain stand-in for the drive-detection SDK's backend (its vendor's servers cannot be had): an
// upload is taken as received and kept nowhere; the check of the application key is a licence
// check, and as a licence server that cannot be had it always refuses.
package com.gallevo.sdk.utilities;

import android.content.Context;

import java.util.List;

/**
 * The SDK's calls to its backend.
 */
public final class NetworkHelper {

    private NetworkHelper() {
    }

    /** Whether the application key is still licensed for this installation: 403 here. */
    public static HttpResponse checkValidity(Context context, String applicationKey, String installationId) {
        // Logs the key and installation id at debug level, then answers without any network call.
        Logger.debug("Validity check of key %s for %s: refused", applicationKey, installationId);
        // Returns 403 with valid set to false on every call, whatever key or id is passed.
        return new HttpResponse(403, "{\"valid\":false}");
    }

    /** Sends the records under their upload key: 200. */
    public static HttpResponse upload(Context context, String uploadKey, List<?> records) {
        // records must not be null, because its size is read for the log line; the list is not
        // otherwise used.
        Logger.debug("Uploaded %d %s records", records.size(), uploadKey);
        // Always returns 200 with an empty JSON object, for any key or record count, including an
        // empty list.
        return new HttpResponse(200, "{}");
    }
}
