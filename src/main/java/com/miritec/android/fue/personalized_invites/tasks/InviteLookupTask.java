/*
 * Fetches one circle by id off the main thread. The result type is Object so that one value can be
 * either the circle or an ApiException built from a refusal or a network error.
 */
package com.miritec.android.fue.personalized_invites.tasks;

import android.app.Activity;
import android.content.Context;

import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;

import retrofit2.Response;

/**
 * Looks up the circle an invitation is for, as soon as it is made; the callback gets the circle,
 * or the ApiException of a refusal.
 */
public class InviteLookupTask extends BackgroundTask<Void, Object> {
    private final Context context;
    private final String circleId;

    /**
     * The typed callback is cast to the raw type so it fits this task's Object result, and the
     * unchecked warning is suppressed for that cast.
     */
    @SuppressWarnings("unchecked")
    public InviteLookupTask(Activity activity, String circleId, BackgroundTaskCallback<Circle> callback) {
        super(activity, false, (BackgroundTaskCallback) callback);
        // The request uses the application context rather than the activity.
        this.context = activity.getApplicationContext();
        this.circleId = circleId;
        // The task starts itself in the constructor, so creating it is enough and callers do not
        // call execute.
        execute();
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            Response<Circle> response = Life360Platform.getInterface(context).getCircle(circleId).execute();
            return response.isSuccessful() ? response.body() : Life360Platform.createApiException(context, response);
        } catch (IOException e) {
            // A network failure is wrapped as well, so every failure is returned as an
            // ApiException and never thrown.
            return new ApiException(context, e);
        }
    }
}
