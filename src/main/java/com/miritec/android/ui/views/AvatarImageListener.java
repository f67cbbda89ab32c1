/*
 * Receives the result of one avatar image request for a single member slot of a RoundAvatarView
 * and passes the bitmap to addAvatar. It falls back to the shared default avatar on error or when
 * no bitmap came back. A cache hit during a layout pass is deferred with post, so addAvatar runs
 * after that pass.
 */
package com.miritec.android.ui.views;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

class AvatarImageListener implements ImageLoader.ImageListener {

    final RoundAvatarView avatarView;

    final boolean isInLayoutPass;

    final int memberIndex;

    AvatarImageListener(RoundAvatarView avatarView, boolean isInLayoutPass, int memberIndex) {
        this.avatarView = avatarView;
        this.isInLayoutPass = isInLayoutPass;
        this.memberIndex = memberIndex;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        avatarView.addAvatar(memberIndex, RoundAvatarView.sDefaultImageBitmap);
    }

    @Override
    public void onResponse(final ImageLoader.ImageContainer container, boolean isInCache,
                           final boolean isImmediate) {
        if (isInCache && isInLayoutPass) {
            avatarView.post(new Runnable() {
                @Override
                public void run() {
                    // Passing false for isInCache makes the posted rerun take the else branch
                    // instead of posting again.
                    onResponse(container, false, isImmediate);
                }
            });
        } else {
            Bitmap bm = container.getBitmap() != null ? container.getBitmap() : RoundAvatarView.sDefaultImageBitmap;
            avatarView.addAvatar(memberIndex, bm);
        }
    }
}
