/*
 * Draws up to four family members' photos as one circular collage, either live in this view or
 * into a standalone bitmap through createAvatarsBitmap. setFamilyMembers resets the per-view state
 * and starts Picasso loads sized from the view's height. Each BitmapTarget stores its result, or
 * the default image on failure, by member index in mAvatarArray and invalidates, and onDraw hands
 * that array to drawAvatars. drawAvatars places each bitmap in a half or quarter of the bounds
 * according to the member count, clears everything outside the centred circle and cuts divider
 * gaps. The rects, path, paints and decoded bitmaps are static, set up once by initStatic and
 * shared by every instance and the static helper.
 */
package com.miritec.android.shared.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 0 -> first photo
 *
 * 1 -> second photo
 *
 * 2 -> third photo
 *
 * 3 -> fourth photo
 */
public class RoundAvatarView extends CollageAvatarView {
    /**
     * Caps both how many members get images loaded and how many slots drawAvatars fills;
     * createAvatarsBitmap uses the literal 4 for the same limit.
     */
    public static final int MAX_AVATARS_DISPLAYED = 4;
    private static Paint sClearPaint;
    /**
     * Scratch geometry reused by every drawAvatars call, which overwrites it each time; only the
     * circle path is read again afterwards, by onDraw for the selection overlay.
     */
    private static Rect sSrcRect;
    private static RectF sDstRect;
    private static Path sCirclePath;

    /**
     * Half the divider thickness in pixels, so each divider is centred on the midline.
     */
    private static int sDividerHalfSize;
    private static final int DEFAULT_IMAGE_ID = R.drawable.avatar_default;
    private static Bitmap sDefaultImageBitmap;

    private static Bitmap sSelectedBitmap;

    /**
     * Keeps each Picasso target strongly reachable, since Picasso holds a Target only weakly;
     * keyed by member index so a reload reuses the same target.
     */
    private SparseArray<BitmapTarget> mBitmapTargetArray;
    /**
     * Bitmaps to draw, keyed by member index 0 to 3; a missing key means the image has not arrived
     * yet, and drawAvatars skips that slot.
     */
    private SparseArray<Bitmap> mAvatarArray;
    private List<FamilyMember> mMemberList;
    private boolean mIsSelected;
    /**
     * Overlay drawn over the circle when selected, at alpha 128 of 255, so it is half transparent.
     */
    private Paint mSelectedPaint;

    @SuppressLint("NewApi")
    private void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The view draws into a software layer, so the clearing paint in drawAvatars acts on
            // this view's own pixels.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        initStatic(context.getResources());

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(getResources().getColor(R.color.grape_primary));
        mSelectedPaint.setAlpha(128);
    }

    private static void initStatic(Resources resources) {
        // The default bitmap doubles as the initialised flag: all statics are set up together on
        // the first call and never again.
        if (sDefaultImageBitmap == null) {
            sDefaultImageBitmap = BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID);
            sSelectedBitmap = BitmapFactory.decodeResource(resources, R.drawable.messaging_avatar_selection_checkmark);
            sDividerHalfSize = resources.getDimensionPixelSize(R.dimen.grape_avatar_divider) / 2;
            sSrcRect = new Rect();
            sDstRect = new RectF();
            sCirclePath = new Path();

            // Set up paint to make transparent pixels.
            sClearPaint = new Paint();
            sClearPaint.setAntiAlias(true);
            sClearPaint.setStyle(Paint.Style.FILL);
            // CLEAR makes the area outside the circle and the dividers transparent; before
            // Honeycomb SRC with white paints those areas white instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sClearPaint.setColor(Color.BLACK);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                sClearPaint.setColor(Color.WHITE);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }
        }
    }

    /**
     * Scales the first min(bitmapArray.size(), 4) entries in place, replacing keys 0..n-1 with
     * copies sized to their slots, then renders them into a new ARGB_8888 bitmap. A null entry
     * stays null and is skipped. size is the member count that picks the layout and may differ
     * from the array size; the caller's array ends up holding the scaled copies.
     */
    public static Bitmap createAvatarsBitmap(Resources res, int width, int height, SparseArray<Bitmap> bitmapArray, int size) {
        DensityUtils.checkMainThread();
        int sizeToLimit = bitmapArray.size();
        for (int i = 0; i < sizeToLimit && i < 4; i++) {
            bitmapArray.put(i, createScaledAvatarBitmap(bitmapArray.get(i), width, height, size, i));
        }
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawAvatars(res, new Canvas(b), width, height, bitmapArray, size);
        return b;
    }

    /**
     * Returns the shared cached bitmap once initStatic has run; before that, each call decodes a
     * fresh copy.
     */
    public static Bitmap getDefaultAvatar(Resources resources) {
        if (sDefaultImageBitmap != null) {
            return sDefaultImageBitmap;
        } else {
            return BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID);
        }
    }

    public RoundAvatarView(Context context) {
        super(context);
        init(context);
    }

    public RoundAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void setFamilyMember(FamilyMember member) {
        List<FamilyMember> list = new ArrayList<>();
        list.add(member);
        setFamilyMembers(list);
    }

    @Override
    public void setFamilyMembers(List<FamilyMember> list) {
        mMemberList = list;
        // Pending requests for the old targets are cancelled first, because a target writes into
        // whatever mAvatarArray is current when it finishes, so a late result would otherwise land
        // in the new member's slot.
        if (mBitmapTargetArray != null) {
            for (int i = 0; i < mBitmapTargetArray.size(); i++) {
                Picasso.with(getContext()).cancelRequest(mBitmapTargetArray.valueAt(i));
            }
        }
        // Fresh arrays drop the previous members' bitmaps; slots stay empty until their loads
        // complete.
        mBitmapTargetArray = new SparseArray<>();
        mAvatarArray = new SparseArray<>();
        loadImagesIfNecessary(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // Keeps its own flag instead of View's selected state; only onDraw reads it, to add the
        // overlay.
        mIsSelected = selected;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    private void loadImagesIfNecessary(boolean forceAdapter) {
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // True when both layout dimensions are WRAP_CONTENT; loading is then attempted even at
        // zero size.
        boolean changedLayeredParams = getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;

        // A zero-size view whose params are not both WRAP_CONTENT is skipped here; onLayout calls
        // again once the view has been measured.
        if (!(width == 0 && height == 0 && !changedLayeredParams)) {
            for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size()); i++) {
                loadImageIfNecessary(i, false);
            }
        }
    }

    private void loadImageIfNecessary(int position, boolean forceAdapter) {
        FamilyMember member = mMemberList.get(position);

        BitmapTarget target = mBitmapTargetArray.get(position);
        // A null member or an empty avatar URL gets the shared default bitmap at once, with no
        // network request.
        if (member != null && !TextUtils.isEmpty(member.avatar)) {
            if (target == null) {
                target = new BitmapTarget(position);
                mBitmapTargetArray.put(position, target);
            }

            int size = 0;
            if (mMemberList != null) {
                size = mMemberList.size();
            }
            // Slots that span the full height load at the view's height: the only member, either
            // of two, or the first of three. Quarter slots load at half. For example, a 120px view
            // with three members loads member 0 at 120x120 and members 1 and 2 at 60x60.
            int scale = (size == 1 || size == 2 || ((0 == position) && (size == 3)) ? 1 : 2);

            int squareHeight = getHeight() / scale;
            // Before layout the height is 0, so nothing is requested; onLayout retries.
            if (squareHeight <= 0) {
                return;
            }
            // Requests a centre-cropped square of squareHeight; drawAvatars later takes the middle
            // half of it for half-width slots.
            Picasso
                    .with(getContext())
                    .load(member.avatar)
                    .resize(squareHeight, squareHeight)
                    .centerCrop()
                    .into(target);
        } else {
            // There is no valid avatar - remove target replacement of bitmap with default bitmap.
            if (target != null) {
                mBitmapTargetArray.remove(position);
            }
            mAvatarArray.put(position, sDefaultImageBitmap);
            invalidate();
        }
    }

    private static Bitmap createScaledAvatarBitmap(Bitmap orig, int width, int height, int size, int position) {
        Bitmap bitmap = null;
        if (orig != null && width > 0 && height > 0) {
            // Same slot rule as loadImageIfNecessary, applied to width and height separately.
            // Returns null when there is no source or the target size is not positive.
            int scale = (size == 1 || size == 2 || ((0 == position) && (size == 3)) ? 1 : 2);
            bitmap = Bitmap.createScaledBitmap(orig, width / scale, height / scale, true);
        }
        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout pass reissues the loads, which covers views whose size was unknown when the
        // members were set.
        loadImagesIfNecessary(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = 0;

        if (mMemberList != null) {
            size = mMemberList.size();
        }

        // sDstRect is null until initStatic has run; nothing is drawn for an empty member list.
        if (sDstRect == null || size <= 0) { return; }

        drawAvatars(
                getResources(),
                canvas,
                getWidth(),
                getHeight(),
                mAvatarArray,
                size);

        // drawAvatars has just rebuilt sCirclePath for this view's size, so the overlay must come
        // after it. Switching the fill type back from inverse fills the circle itself, and the
        // checkmark is then centred on top.
        if (mIsSelected) {
            sCirclePath.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(sCirclePath, mSelectedPaint);
            canvas.drawBitmap(sSelectedBitmap, (getWidth() - sSelectedBitmap.getWidth()) / 2, (getHeight() - sSelectedBitmap.getHeight()) / 2, null);
        }
    }

    private static void drawAvatars(Resources resources, Canvas canvas, int width, int height, SparseArray<Bitmap> bitmaps, int size) {
        // Needed here because createAvatarsBitmap can run before any view instance has initialised
        // the statics.
        initStatic(resources);
        if (sDstRect == null || size <= 0) {
            return;
        }
        int leftBound, topBound, rightBound, bottomBound, halfWidth = width / 2, halfHeight = height / 2;

        sCirclePath.reset();
        // The radius is half the width, so the circle fills a square view; the height only
        // positions its centre.
        sCirclePath.addCircle(halfWidth, halfHeight, halfWidth, Path.Direction.CCW);

        for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, size); i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null) {
                continue;
            }

            // Layout by member count: 1 fills the bounds; 2 splits into left and right halves; 3
            // puts member 0 on the left half and members 1 and 2 in the top-right and bottom-right
            // quarters; 4 fills the quadrants top-left, top-right, bottom-left, bottom-right.
            leftBound = i == 0 || (i == 2 && size > 3) ? 0 : halfWidth;
            topBound = i == 0 || i == 1 ? 0 : halfHeight;
            rightBound = (i == 0 && size > 1) || (i == 2 && size > 3) ? halfWidth : width;
            bottomBound = (i == 0 && size > 3) || (i == 1 && size > 2) ? halfHeight : height;

            sDstRect.left = leftBound;
            sDstRect.top = topBound;
            sDstRect.right = rightBound;
            sDstRect.bottom = bottomBound;

            // Half-width, full-height slots take the middle half of the bitmap's width, so a
            // square image keeps its aspect. For example, a 200x200 bitmap gives a source of
            // 50..150 by 0..200. Other slots draw the whole bitmap scaled to the slot.
            if (size == 2 || (size == 3 && i == 0)) {
                sSrcRect.left = bitmap.getWidth() / 4;
                sSrcRect.right = sSrcRect.left * 3;
                sSrcRect.top = 0;
                sSrcRect.bottom = bitmap.getHeight();
                canvas.drawBitmap(bitmap, sSrcRect, sDstRect, null);
            } else {
                canvas.drawBitmap(bitmap, null, sDstRect, null);
            }

        }

        // The inverse fill covers everything outside the circle, so the clear paint rounds the
        // collage.
        sCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawPath(sCirclePath, sClearPaint);

        if (size > 1) {
            // Now push a transparent rectangle through the entire bitmap to make the divider.
            canvas.drawRect(halfWidth - sDividerHalfSize, 0, halfWidth + sDividerHalfSize, height, sClearPaint);

            // With three members the horizontal gap starts at the midline, so it splits only the
            // right column.
            if (size > 2) {
                // Now push a transparent horizontal rectangle through the entire bitmap to make the divider.
                canvas.drawRect(size > 3 ? 0 : halfWidth, halfHeight - sDividerHalfSize, width, halfHeight + sDividerHalfSize, sClearPaint);
            }
        }
    }

    /**
     * Delivers one member slot's Picasso result into the view's current avatar array and requests
     * a redraw.
     */
    private class BitmapTarget implements Target {

        private int memberIndex;

        public BitmapTarget(int index) {
            memberIndex = index;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mAvatarArray.put(memberIndex, bitmap);
            invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed load shows the default image rather than leaving the slot empty.
            mAvatarArray.put(memberIndex, sDefaultImageBitmap);
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Do nothing.
        }
    }
}
