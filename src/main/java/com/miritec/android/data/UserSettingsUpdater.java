/*
 * Sends a map of user fields to the platform's update call. A non-success status becomes an
 * ApiException built from the response, and a network IOException is wrapped in an ApiException
 * with the context.
 */
package com.miritec.android.data;

import android.content.Context;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;

/**
 * Saves changes to the signed-in user's account and settings through the API; blocks.
 */
public class UserSettingsUpdater {
    private final Context context;

    public UserSettingsUpdater(Context context) {
        this.context = context;
    }

    public void update(Map<String, String> params) throws ApiException {
        try {
            // execute() runs the request on the calling thread and waits for it, so this must not
            // be called on the main thread.
            Response<Void> response = Life360Platform.getInterface(context).updateUser(params).execute();
            if (!response.isSuccessful()) {
                // The thrown exception is not an IOException, so the catch below lets it through
                // to the caller.
                throw Life360Platform.createApiException(context, response);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
    }
}
