/*
 * Reads the photo address once at construction, downloads and decodes it on a background thread,
 * and sets it on the offender_photo view on the main thread; any failure leaves the default image
 * in place.
 */
package com.miritec.android.ui.alerts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Logger;

import java.io.InputStream;
import java.net.URL;

/** Fetches the offender's photo from the registry's address and shows it in place of the default. */
class OffenderPhotoLoader extends AsyncTask<Void, Void, Bitmap> {
    private final OffenderAlert alert;
    private final String url;

    OffenderPhotoLoader(OffenderAlert alert) {
        this.alert = alert;
        // A null offender or null offender info gives a null url, which doInBackground treats as
        // nothing to fetch.
        this.url = alert.offender != null && alert.offender.getOffenderInfo() != null ? alert.offender.getOffenderInfo().photoUrl : null;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.warn("OffenderPhotoLoader", "no photo: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap photo) {
        // A null bitmap, from an empty url, a failed download or undecodable data, leaves the view
        // untouched.
        if (photo != null) {
            ((ImageView) alert.findViewById(Ids.offender_photo)).setImageBitmap(photo);
        }
    }
}
