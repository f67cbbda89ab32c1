package com.miritec.android.shared.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.miritec.android.core.models.gson.Features;

/**
 * Resolves resources and features against the application: colours, the application context,
 * and whether activity recognition runs.
 */
public final class ColorResolver {

    private ColorResolver() {
    }

    public static int resolve(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The application context of the given one; null for null. */
    public static Context resolve(Context context) {
        return context == null ? null : context.getApplicationContext();
    }

    /** Whether activity recognition is on for the active circle. */
    public static boolean isEnabled(Context context) {
        return Features.isEnabledForActiveCircle(context, "activityRecognition");
    }

    /** Opens the messaging app with a text to the number, ready to send. */
    public static void sendTextMessage(Context context, String phoneNumber, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }
}
