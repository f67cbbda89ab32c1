/*
 * Passes the bitmap and corner radius straight to RoundedAvatarDrawable under the name the oldest
 * screens use; it adds nothing of its own.
 */
package com.miritec.android.ui;

import android.graphics.Bitmap;

import com.miritec.android.shared.ui.RoundedAvatarDrawable;

/**
 * The oldest screens' name for a photo drawn with rounded corners of the given radius (in pixels):
 * RoundedAvatarDrawable.
 */
public class RoundedBitmapDrawable extends RoundedAvatarDrawable {

    public RoundedBitmapDrawable(Bitmap bitmap, float cornerRadius) {
        super(bitmap, cornerRadius);
    }
}
