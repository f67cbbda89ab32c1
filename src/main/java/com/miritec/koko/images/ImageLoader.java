/*
 * Produces a person's bitmap lazily. loadImage wraps the work in Observable.fromCallable, so
 * nothing loads until subscription, and it uses Picasso for a URL or draws an initial otherwise.
 * Errors thrown by the callable, such as a failed download, reach the subscriber's onError.
 */
package com.miritec.koko.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import java.util.Locale;

/**
 * Loads the images of people: the photo at a URL, or, without one, the first letter of the name
 * on a round patch of the given colour. Loading is done when the observable is subscribed to.
 */
public class ImageLoader {
    /**
     * Side, in pixels, of the square bitmap an initial is drawn on.
     */
    private static final int SIZE = 120;

    public static class ImageRequest {
        /** The person's state on the map. */
        public enum State {
            ACTIVE
        }

        final String url;
        final String name;
        final int color;
        final State state;

        public ImageRequest(String url, String name, int color, State state) {
            this.url = url;
            this.name = name;
            this.color = color;
            this.state = state;
        }
    }

    public Observable<Bitmap> loadImage(Context context, ImageRequest request) {
        // TextUtils.isEmpty treats null and "" alike as no URL. Picasso's get() loads
        // synchronously and refuses to run on the main thread, so the subscription needs a
        // background scheduler.
        return Observable.fromCallable(() -> TextUtils.isEmpty(request.url)
                ? initial(request) : Picasso.with(context).load(request.url).get());
    }

    private static Bitmap initial(ImageRequest request) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(request.color);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The name must not be null here; an empty name draws no letter and leaves a plain patch.
        String letter = request.name.isEmpty() ? "" : request.name.substring(0, 1).toUpperCase(Locale.getDefault());
        // Ascent is negative, so with text size 60, an ascent of -45 and a descent of 12 give a
        // baseline at 60 + 16.5 = 76.5, which centres the letter vertically.
        canvas.drawText(letter, SIZE / 2f, SIZE / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
