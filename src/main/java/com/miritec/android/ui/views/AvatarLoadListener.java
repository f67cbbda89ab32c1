/*
 * Receives Volley image results for one avatar tile and passes each bitmap to the owning drawable
 * at the stored tile index. An error passes null instead. The drawable is marked loaded on errors
 * and on final responses.
 */
package com.miritec.android.ui.views;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

class AvatarLoadListener implements ImageLoader.ImageListener {
    final RoundAvatarDrawable drawable;
    final int position;

    AvatarLoadListener(RoundAvatarDrawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        drawable.mIsLoaded = true;
        drawable.putAvatar(position, null);
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer imageResponse, boolean immediate,
            boolean isLastResponse) {
        // Earlier non-final responses still update the tile but leave the drawable marked as not
        // loaded.
        if (isLastResponse) {
            drawable.mIsLoaded = true;
        }
        final Bitmap bmp = imageResponse.getBitmap() != null
                ? imageResponse.getBitmap()
                : null;
        drawable.putAvatar(position, bmp);
    }
}
