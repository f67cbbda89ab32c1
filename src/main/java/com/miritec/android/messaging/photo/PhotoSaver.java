/*
 * Sizes, uploads and saves message photos through static helpers whose only shared state is one
 * lazily made HTTP client. uploadToS3 blocks and returns a boolean, while save works on the
 * background executor and reports back on the main thread.
 */
package com.miritec.android.messaging.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.shared.utils.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Photos of messages: their size, their upload to the photo bucket and saving one to the gallery.
 */
public final class PhotoSaver {
    private static final String TAG = "PhotoSaver";
    /** The bucket that message photos are stored in, under their key. */
    private static final String BUCKET_URL = "https://s3.amazonaws.com/example-messages/";
    /**
     * Limit, in pixels, on the longer side of a scaled photo.
     */
    private static final int MAX_SIZE = 1080;
    private static OkHttpClient client;

    public interface PhotoSaveListener {
        void onPhotoSaved(boolean success);
    }

    private PhotoSaver() {
    }

    /** Width and height scaled to fit within 1080 pixels, keeping the aspect ratio. */
    public static int[] getScaledDimensions(int width, int height) {
        // Photos are only ever shrunk. 4032x3024 gives 1080/4032 ≈ 0.268 and so 1080x810, while
        // 800x600 gives a ratio above 1 and stays 800x600. With both sides 0 the float division
        // gives infinity, min picks 1, and the result is 0x0.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(width, height));
        return new int[]{Math.round(width * scale), Math.round(height * scale)};
    }

    /** Uploads the JPEG file under the key with an HTTP PUT; true when the bucket accepted it. */
    public static boolean uploadToS3(String key, File file) {
        Request request = new Request.Builder()
                .url(BUCKET_URL + key)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        // execute blocks until the response arrives, so call this off the main thread. The try
        // closes the response, and a status outside 2xx gives false just like a network error.
        try (Response response = getClient().newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            Logger.error(TAG, "Photo upload failed: " + e);
            return false;
        }
    }

    /**
     * Saves the photo at the url (or local path) to the device's gallery, off the main thread;
     * the listener hears on the main thread whether it was saved.
     */
    public static void save(final String url, final Context context, final PhotoSaveListener listener) {
        // The application context keeps no calling screen alive while the task runs.
        final Context appContext = context.getApplicationContext();
        ApplicationComponentProvider.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    Picasso picasso = Picasso.with(appContext);
                    // get() loads synchronously, which is why this runs on the executor. Anything
                    // not starting with "http" is read as a file path.
                    Bitmap bitmap = url.startsWith("http") ? picasso.load(url).get() : picasso.load(new File(url)).get();
                    // The title is the last path segment of url, e.g. "photos/a.jpg" gives
                    // "a.jpg". A null result means the media store did not take the image.
                    saved = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), bitmap,
                            new File(url).getName(), null) != null;
                } catch (IOException | RuntimeException e) {
                    Logger.error(TAG, "Photo save failed: " + e);
                }
                final boolean success = saved;
                // The listener gets exactly one call, on the main thread, whether or not the save
                // worked, so it must not be null.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPhotoSaved(success);
                    }
                });
            }
        });
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
