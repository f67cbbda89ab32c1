/*
 * Runs the sign-in on a background thread. The subclass's getParams turns the execute arguments
 * into the sign-in fields, the sign-in response starts the session, and the circles list is then
 * fetched and stored. The task's result is an Object, either a Result or an ApiException, so the
 * callback has to tell the two apart.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.app.Activity;
import android.content.Context;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;
import java.util.Map;

import retrofit2.Response;

/**
 * Signs the user in (oauth2/token with the fields a subclass makes of the task's arguments), keeps
 * the token, and fetches the user and their circles. A refused sign-in ends in the ApiException
 * with the server's message (FORBIDDEN for a wrong password).
 */
public abstract class LoginTask extends BackgroundTask<String, Object> {
    /** The signed-in user and how many circles they are in. */
    public static class Result {
        public User user;
        public int circleCount;
    }

    protected final Context context;

    @SuppressWarnings("unchecked")
    protected LoginTask(Activity activity, BackgroundTask.BackgroundTaskCallback<Result> callback) {
        // The raw cast lets a callback typed for Result stand in for the base class's callback
        // type, which is why the unchecked warning is suppressed.
        super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
        // Only the application context is kept, so the background work holds no reference to the
        // activity.
        this.context = activity.getApplicationContext();
    }

    /** The sign-in request's fields, grant_type included, for the task's arguments. */
    protected abstract Map<String, String> getParams(String... args);

    @Override
    protected Object doInBackground(String... args) {
        try {
            Result result = new Result();
            result.user = SessionManager.getInstance(context)
                    .startSession(Life360Platform.getInterface(context).loginUser(getParams(args)).execute());
            // This is sent only after startSession has taken the sign-in response. A failed or
            // empty circles reply does not fail the sign-in: the circles are left unstored and
            // circleCount stays 0.
            Response<Circles> circles = Life360Platform.getInterface(context).getCircles().execute();
            if (circles.isSuccessful() && circles.body() != null) {
                CircleManager.getInstance(context).setCircles(circles.body());
                result.circleCount = circles.body().size();
            }
            return result;
        } catch (ApiException e) {
            return e;
        } catch (IOException e) {
            // Network failures come back wrapped in an ApiException too, so the caller has one
            // error type to handle.
            return new ApiException(context, e);
        }
    }
}
