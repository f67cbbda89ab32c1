/*
 * Unrelated static helpers that each take a Context or Activity and return at once: resource
 * lookups, a feature check for the active circle, an SMS intent, the display height and a drawable
 * rendered to a bitmap. animateCount alone leaves work running, as an animator that writes the
 * text on each frame.
 */
package com.miritec.android.shared.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.miritec.android.core.models.gson.Features;

/**
 * Resolves resources and features against the application: colours, drawables as bitmaps, the
 * screen height, the application context, and whether activity recognition runs; and counts
 * numbers up in text views.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int resolve(Context context, int colorRes) {
        // ContextCompat picks the theme-aware lookup where the platform has it.
        return ContextCompat.getColor(context, colorRes);
    }

    /** The application context of the given one; null for null. */
    public static Context resolve(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    /** Whether activity recognition is on for the active circle. */
    public static boolean isEnabled(Context context) {
        // The feature is looked up by its key string for whichever circle is active now.
        return Features.isEnabledForActiveCircle(context, "activityRecognition");
    }

    /** Opens the messaging app with a text to the number, ready to send. */
    public static void sendTextMessage(Context context, String phoneNumber, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        // Messaging apps read the text from the sms_body extra; if no app handles smsto,
        // startActivity throws ActivityNotFoundException.
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    /** The height of the activity's display, in pixels. */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // getMetrics gives the usable display area, which may leave out system bars.
        return metrics.heightPixels;
    }

    /** The drawable drawn into a bitmap of its own size (at least 1 by 1). */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables without an intrinsic size, such as plain colours reporting -1, get a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds span the whole bitmap so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Counts the text up (or down) from one number to another over the duration, after the delay. */
    public static void animateCount(final TextView view, int from, int to, int durationMillis, long delayMillis) {
        // Set first so the start number shows during the delay.
        view.setText(String.valueOf(from));
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(durationMillis);
        animator.setStartDelay(delayMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is an Integer from ofInt, printed as is.
                view.setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
