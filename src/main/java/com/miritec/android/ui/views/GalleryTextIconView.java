/*
 * Square icon-and-label tiles for a gallery of avatars. Static factories build the home, advisor
 * and add tiles, each with a fixed icon and text. The constructor sizes each tile to the avatar
 * size. On every measure pass, the tile sets margins on its own layout params so it sits inside
 * the avatar frame.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import com.belroria.android.c.R;

public class GalleryTextIconView extends TextIconView {

    public static GalleryTextIconView getAdtHomeView(Context context) {
        // The home and advisor tiles use the light background with the grape text color. The add
        // tile keeps the default background and white text.
        GalleryTextIconView v = new GalleryTextIconView(context, R.drawable.gallery_icon_light_background, R.color.grape_primary);
        v.setIcon(R.drawable.adt_icon_home);
        v.setText(R.string.add_home_home_name);
        return v;
    }
    
    public static GalleryTextIconView getAdvisorView(Context context) {
    	GalleryTextIconView v = new GalleryTextIconView(context, R.drawable.gallery_icon_light_background, R.color.grape_primary);
        v.setIcon(R.drawable.avatar_icon_advisor);
        v.setText(R.string.advisor);
        return v;  	
    }
    
    public static GalleryTextIconView getAddMemberView(Context context) {
        GalleryTextIconView v = new GalleryTextIconView(context);
        v.setIcon(R.drawable.avatar_icon_add);
        v.setText(R.string.add);
        return v;
    }

    private Resources mResources;

    public GalleryTextIconView(Context context) {
        this(context, R.drawable.gallery_icon_background, R.color.white);
    }

    public GalleryTextIconView(Context context, int backgroundResource, int textColor) {
        super(context, textColor);
        // Kept because onMeasure reads several dimensions again on every pass.
        mResources = context.getResources();
        setBackgroundResource(backgroundResource);
        setCompoundDrawablePadding(mResources.getDimensionPixelSize(R.dimen.gallery_icon_drawable_padding));
        // Width and height both use the avatar size, so the tile is square and matches the avatars
        // beside it.
        setWidth(mResources.getDimensionPixelSize(R.dimen.gallery_avatar_size));
        setHeight(mResources.getDimensionPixelSize(R.dimen.gallery_avatar_size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // position the view inside the avatar frame, offset by the outline
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int frameWidth = mResources.getDimensionPixelSize(R.dimen.gallery_avatar_frame_width);
        int frameHeight = mResources.getDimensionPixelSize(R.dimen.gallery_avatar_frame_height);
        int size = mResources.getDimensionPixelSize(R.dimen.gallery_avatar_size);
        int outline = mResources.getDimensionPixelSize(R.dimen.gallery_avatar_outline);
        int margin = mResources.getDimensionPixelSize(R.dimen.gallery_avatar_margin);
        int horizontal = outline;
        // The top margin pushes the tile down so its bottom edge sits one outline above the
        // frame's bottom. For example, a frame height of 80, size 64 and outline 2 give a top
        // margin of 14.
        int top = frameHeight - size - outline;
        int bottom = outline;
        // The right margin fills the rest of the frame width plus the gap to the next avatar. For
        // example, 90 − 64 − 2 + 8 gives 32.
        int right = frameWidth - size - outline + margin;
        params.setMargins(horizontal, top, right, bottom);
        requestLayout();
    }
}
