/*
 * Does all its work in onCreate and finishes at once without a layout: reads the data URI through
 * the content resolver, centre-crops, scales, and returns the bitmap as a Parcelable extra.
 */
package com.miritec.android.ui.emergency;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.miritec.android.shared.utils.Logger;

import java.io.InputStream;

/**
 * Crops the picked photo (the intent's data) to its centre square, scaled to 200 pixels, and
 * returns it as the "img_profile" extra; a photo that can't be read cancels.
 */
public class ZoomCropActivity extends Activity {
    static final int SIZE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap photo = null;
        try {
            // A missing data URI, a null stream or a read error all throw inside the try and end
            // as RESULT_CANCELED.
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            try {
                photo = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.warn("ZoomCropActivity", "could not read the photo: " + e);
        }
        if (photo == null) {
            setResult(RESULT_CANCELED);
        } else {
            int side = Math.min(photo.getWidth(), photo.getHeight());
            // The offsets centre the square, e.g. a 400 by 300 photo gives side 300, x offset 50
            // and y offset 0.
            Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
            setResult(RESULT_OK, new Intent().putExtra("img_profile", Bitmap.createScaledBitmap(square, SIZE, SIZE, true)));
        }
        finish();
    }
}
