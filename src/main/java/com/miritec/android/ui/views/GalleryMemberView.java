/*
 * Avatar view for a gallery that keeps its own selected flag and shows it by changing the avatar
 * frame's background. select sets the flag, while dim and reset clear it and restore the
 * unselected background.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.view.View;

import com.belroria.android.c.R;

public class GalleryMemberView extends StatefulAvatarView {
    private boolean mIsSelected = false;
    private int mSelectedBackgroundResource = R.drawable.gallery_avatar_selected_background;
    private int mDimmedFrameColor = getResources().getColor(android.R.color.transparent);
    private View mFrame;

    public GalleryMemberView(Context context) {
        super(context);
        // Looked up before reset() runs, because reset() and the other state methods write to this
        // frame.
        mFrame = findViewById(R.id.StatefulAvatarView_avatar_frame);
        reset();
    }

    public void select() {
        mIsSelected = true;
        mFrame.setBackgroundResource(mSelectedBackgroundResource);        
    }

    public void dim() {
        mIsSelected = false;
        mFrame.setBackgroundResource(mDimmedFrameColor);
    }

    public void reset() {
        mIsSelected = false;
        mFrame.setBackgroundResource(mDimmedFrameColor);
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }
}
