/*
 * Preview screen for a photo passed as the "PHOTO_URI" extra: it decodes the image off the main
 * thread, sized against the screen, and lets the user send it back to the caller or cancel. Send
 * returns the same URI under the same key with RESULT_OK. Cancel and a missing URI both finish
 * without setting a result, which the caller receives as RESULT_CANCELED.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.BitmapDecoder;
import com.miritec.android.shared.utils.FileUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class PhotoConfirmationActivity extends Activity {

    private Uri photoUri;
    private ImageView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_confirmation);

        Intent startIntent = getIntent();
        photoUri = (Uri) startIntent.getParcelableExtra("PHOTO_URI");

        photoView = (ImageView) findViewById(R.id.photo_image_view);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_photo_button);
        cancelButton.setOnClickListener(cancelListener);

        ImageButton sendButton = (ImageButton) findViewById(R.id.send_photo_button);
        sendButton.setOnClickListener(sendListener);

        // Decode and display the photo on a background thread
        PhotoDecodeTask task = new PhotoDecodeTask();
        task.execute();
    }

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent resultIntent = new Intent();
            // With no URI the result is never set, so the caller sees RESULT_CANCELED, as on
            // cancel.
            if (photoUri != null) {
                resultIntent.putExtra("PHOTO_URI", photoUri);
                setResult(Activity.RESULT_OK, resultIntent);
            }
            finish();
        }
    };

    private class PhotoDecodeTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodePhoto(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showPhoto(bitmap);
        }

        /**
         * Runs on the background thread. It returns null when there is no URI or the URI cannot be
         * opened, and showPhoto treats null as nothing to display.
         */
        protected Bitmap decodePhoto(Void...params) {
            Bitmap bitmap = null;
            if (photoUri == null) {
                return bitmap;
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The smaller screen side is what decodeSampled receives, for example 1080 for a
            // 1080x1920 display, whichever way the device is held.
            int minScreenDimension = Math.min (metrics.widthPixels, metrics.heightPixels);
            try {
                // Two separate streams over the same URI are opened, one passed as bounds and one
                // as contents.
                InputStream bounds = getContentResolver().openInputStream(photoUri);
                InputStream contents = getContentResolver().openInputStream(photoUri);
                bitmap = BitmapDecoder.decodeSampled(bounds, contents, minScreenDimension);
                // Orientation is corrected after sampling, on the already reduced bitmap.
                bitmap = FileUtils.fixOrientation(PhotoConfirmationActivity.this, bitmap, photoUri);
            } catch (FileNotFoundException e) {
                // keep the default (null)
            }
            return bitmap;
        }

        protected void showPhoto(Bitmap bitmap) {
            if (bitmap != null) {
                int photoWidth = bitmap.getWidth();
                int photoHeight = bitmap.getHeight();
                int viewWidth = photoView.getWidth();
                int viewHeight = photoView.getHeight();

                // Only a photo smaller than the view on both sides switches to CENTER, which shows
                // it at actual size instead of using the layout's scale type. For example, a
                // 400x300 photo in a 1080x1500 view is centered, while a 1200x300 photo keeps the
                // layout's setting.
                if (photoWidth < viewWidth && photoHeight < viewHeight) {
                    photoView.setScaleType(ImageView.ScaleType.CENTER);
                }

                photoView.setImageBitmap(bitmap);
            }
        }
    }

}
