/*
 * Builds a static map URL centred on the given position, downloads and decodes it on a background
 * thread, has MapWidgetRenderer draw the member on it, then shows it in the viewanim view and
 * hides the progress bar on the main thread.
 */
package com.miritec.android.ui.checkin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.family.AvatarLoader;
import com.miritec.android.ui.map.MapWidgetRenderer;

import java.io.InputStream;
import java.net.URL;

/**
 * Draws where the check-in was sent from: a static map around the position with the member on it,
 * in place of the progress bar.
 */
class MemberLocationTask extends AsyncTask<Void, Void, Bitmap> {
    private final SuccessSentAlert alert;
    private final FamilyMember member;
    private final float latitude;
    private final float longitude;
    private final int size;

    MemberLocationTask(SuccessSentAlert alert, FamilyMember member, float latitude, float longitude) {
        this.alert = alert;
        this.member = member;
        this.latitude = latitude;
        this.longitude = longitude;
        // The side is 150 density-independent pixels in real pixels, e.g. 150 at density 1.0 and
        // 300 at 2.0; the map is requested square at that size.
        this.size = (int) (150 * alert.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Zoom 16 and sensor=false are fixed; the coordinates are printed in Java's default float
        // format.
        String url = MapWidgetRenderer.getStaticMapUrl(alert) + "?sensor=false&zoom=16&center=" + latitude + ","
                + longitude + "&size=" + size + "x" + size;
        try (InputStream in = new URL(url).openStream()) {
            Bitmap map = BitmapFactory.decodeStream(in);
            return map == null ? null : MapWidgetRenderer.renderMap(alert, map, new AvatarLoader(), member,
                    alert.getResources().getDisplayMetrics().densityDpi);
        } catch (Exception e) {
            Logger.warn("MemberLocationTask", "could not fetch the map: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap map) {
        if (map != null) {
            ((ImageView) alert.findViewById(Ids.viewanim)).setImageBitmap(map);
        }
        // The progress bar is hidden even when no map came back, so the screen never stays in its
        // loading state.
        alert.hideProgressBar();
    }
}
