/*
 * Saves the photo to a file and uploads it as a multipart body through the API client. When the
 * photo belongs to the signed-in user, it then syncs that user's session so the new avatar shows.
 * The task result is null on success or an ApiException on any failure, so callers need to check
 * only one error type.
 */
package com.miritec.android.first_user_experience.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.AvatarUploadResponse;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.BitmapDecoder;

import java.io.IOException;

import retrofit2.Response;

/**
 * The new account's last step: uploads the profile photo (users/avatar) of the user with the id,
 * and takes the user's profile with it anew. Results in nothing, or the ApiException.
 */
public class AccountCreationTask extends BackgroundTask<Void, Object> {
    private final Context context;
    private final Bitmap photo;
    private final String userId;

    /**
     * The raw cast lets a Void callback sit on a task whose result type is Object, which has to be
     * able to hold an ApiException.
     */
    @SuppressWarnings("unchecked")
    public AccountCreationTask(Activity activity, Bitmap photo, String userId, BackgroundTask.BackgroundTaskCallback<Void> callback) {
        super(activity, true, (BackgroundTask.BackgroundTaskCallback) callback);
        // Only the application context is kept, so the background work holds no reference to the
        // activity.
        this.context = activity.getApplicationContext();
        this.photo = photo;
        this.userId = userId;
    }

    @Override
    protected Object doInBackground(Void... nothing) {
        Uri file = BitmapDecoder.saveToFile(context, photo);
        // A null Uri means the bitmap could not be written to a file, and the task stops before
        // any network call.
        if (file == null) {
            return new ApiException(context.getString(R.string.cant_load_pictures));
        }
        try {
            Response<AvatarUploadResponse> response = Life360Platform.getInterface(context)
                    .uploadUserAvatar(Life360Platform.getMultiPartFromFile(file.getPath()), null).execute();
            if (!response.isSuccessful()) {
                return Life360Platform.createApiException(context, response);
            }
            // The session is synced only when the id matches the session's user id; for any other
            // id the upload is the whole job.
            if (userId.equals(SessionManager.getInstance(context).getUserId())) {
                SessionManager.getInstance(context).syncUser();
            }
            return null;
        } catch (IOException e) {
            return new ApiException(context, e);
        }
    }
}
