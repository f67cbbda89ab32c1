/*
 * Draws up to four member avatars as one round image. Each slot is fetched through the image
 * loader or set to a shared default, scaled on a background executor, stored by member index, and
 * composed in onDraw into halves or quadrants clipped to a circle with divider gaps.
 * setFamilyMembers cancels outstanding requests and resets the per-view arrays; loading starts
 * once the view has a size, and onLayout retries. Static bitmaps, paints and scratch shapes are
 * set once by initStatic and shared by all instances and by createAvatarsBitmap, so drawing runs
 * on the main thread. Selection adds a translucent overlay and a centred checkmark.
 */
package com.miritec.android.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.belroria.android.c.R;
import com.miritec.android.AppExecutors;
import com.miritec.android.images.ImageLoaderFactory;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the avatars of up to four family members inside a circle, scaling each image appropriately.
 */
public class RoundAvatarView extends ImageView {

    //static

    public static final int MAX_AVATARS_DISPLAYED = 4;

    private static final int DEFAULT_IMAGE_ID = R.drawable.avatar_default;

    /**
     * Package-visible so AvatarImageListener can fall back to it; like the other statics it is set
     * once by initStatic and shared by every instance and by createAvatarsBitmap.
     */
    static Bitmap sDefaultImageBitmap;

    private static Bitmap sSelectedBitmap;

    /**
     * Half the divider thickness in pixels, so each divider bar is centred on the midline; an odd
     * dimension loses a pixel, e.g. 5 gives 2 and so a 4-pixel bar.
     */
    private static int sDividerHalfSize;

    /**
     * This and the next two fields are scratch objects reused by every drawAvatars call; because
     * they are shared and mutated, drawing must stay on the main thread.
     */
    private static Rect sSrcRect;

    private static RectF sDstRect;

    private static Path sCirclePath;

    private static Paint sClearPaint;

    //end static

    private List<FamilyMember> mMemberList;

    /**
     * Scaled bitmaps keyed by member index, filled asynchronously by PutScaledBitmap and read by
     * onDraw; replaced by a new array on each setFamilyMembers call.
     */
    private SparseArray<Bitmap> mAvatarArray;

    private boolean mIsSelected;

    private ImageLoader mImageLoader;

    /**
     * Image requests keyed by member index, kept so that an unchanged URL is not requested twice
     * and so that requests can be cancelled when the members change.
     */
    private SparseArray<ImageLoader.ImageContainer> mImageContainerArray;

    private Paint mSelectedPaint;

    public RoundAvatarView(Context context) {
        super(context);
        init(context);
    }

    public RoundAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Scaling runs on the background executor, and the task snapshots the view size and member
     * count now, so a call while the view is zero-sized produces nothing.
     */
    final void addAvatar(int memberIndex, Bitmap bitmap) {
        (new PutScaledBitmap(memberIndex, bitmap)).executeOnExecutor(AppExecutors.getBackgroundExecutor());
    }

    /**
     * This method results in available bitmaps (loaded) in the array to be scaled.
     * If less than all bitmaps are available, the unavailable positions can be null,
     * and non null positions should be where the bitmaps are located.
     *
     * WARNING: CALL THIS ONLY FROM THE MAIN THREAD.
     * @param width desired width
     * @param height desired height
     * @param bitmapArray bitmap array
     * @param numberOfMembers used to draw the right thing
     * @return final bitmap
     */
    public static Bitmap createAvatarsBitmap(Resources res, int width, int height,
                                              SparseArray<Bitmap> bitmapArray, int numberOfMembers) {
        // Required because the shared static scratch objects used by drawAvatars are not guarded
        // against concurrent use.
        BroadcastHelper.assertMainThread();
        int bitmapSize = bitmapArray.size();
        for (int i = 0; i < bitmapSize && i < MAX_AVATARS_DISPLAYED; i++) {
            // Overwrites the caller's entries with scaled copies, so the caller's array holds the
            // scaled bitmaps afterwards.
            bitmapArray.put(i, createScaledAvatarBitmap(bitmapArray.get(i), width, height, numberOfMembers, i));
        }
        Bitmap resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawAvatars(res, new Canvas(resizedBitmap), width, height, bitmapArray, numberOfMembers);
        return resizedBitmap;
    }

    private static Bitmap createScaledAvatarBitmap(Bitmap avatarBitmap, int width, int height,
                                                   int numberOfMembers, int index) {
        Bitmap bitmap = null;
        if (avatarBitmap != null && width > 0 && height > 0) {
            int scale = 1;
            // Full size for one member, for both of two members and for the first of three, which
            // fill a half or the whole circle; every other slot is a quadrant and gets half the
            // width and height.
            if (numberOfMembers != 1 && numberOfMembers != 2 && (index != 0 || numberOfMembers != 3)) {
                scale = 2;
            }
            bitmap = Bitmap.createScaledBitmap(avatarBitmap, width / scale, height / scale, true);
        }
        return bitmap;
    }

    private static void drawAvatars(Resources res, Canvas canvas, int width, int height, SparseArray<Bitmap> arrayToDraw, int numberOfMembersToRender) {
        initStatic(res);
        if (sDstRect == null || numberOfMembersToRender <= 0) {
            return;
        }
        int halfWidth = width/2;
        int halfHeight = height/2;
        sCirclePath.reset();
        // The clipping circle has radius halfWidth and is centred on the view; it is rebuilt on
        // each call because the same static path serves views of every size.
        sCirclePath.addCircle(halfWidth, halfHeight, halfWidth, Path.Direction.CCW);

        // Members past the fourth are not drawn.
        int end = Math.min(MAX_AVATARS_DISPLAYED, numberOfMembersToRender);
        for (int i = 0; i < end; i++) {
            Bitmap bm = arrayToDraw.get(i);
            if (bm != null) {
                // set up destination
                sDstRect.left = ((i == 0) || (i == 2 && numberOfMembersToRender > 3)) ? 0 : halfWidth;
                sDstRect.top = (i == 0 || i == 1) ? 0 : halfHeight;
                sDstRect.right = ((i == 0 && numberOfMembersToRender > 1)
                        || (i == 2 && numberOfMembersToRender > 3)) ? halfWidth : width;
                sDstRect.bottom = ((i == 0 && numberOfMembersToRender > 3)
                        || (i == 1 && numberOfMembersToRender > 2)) ? halfHeight : height;

                // These slots are half-width but full-height, and their bitmap was scaled to the
                // full view, so only the middle half of its width is drawn; e.g. a 200-pixel-wide
                // bitmap uses columns 50 to 150, which keeps the aspect ratio.
                if (numberOfMembersToRender == 2 || (numberOfMembersToRender == 3 && i == 0)) {
                    // set up source
                    int quarter = bm.getWidth() / 4;
                    sSrcRect.left = quarter;
                    sSrcRect.right = quarter * 3;
                    sSrcRect.top = 0;
                    sSrcRect.bottom = bm.getHeight();
                    canvas.drawBitmap(bm, sSrcRect, sDstRect, null);
                } else {
                    canvas.drawBitmap(bm, null, sDstRect, null);
                }
            }
        }

        // The inverse fill covers everything outside the circle, so this pass erases the corners
        // around the avatars (on older platforms it paints over them instead).
        sCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawPath(sCirclePath, sClearPaint);

        if (numberOfMembersToRender > 1) {
            // A vertical divider splits the circle whenever there are two or more members.
            canvas.drawRect(halfWidth - sDividerHalfSize, 0, halfWidth + sDividerHalfSize, height, sClearPaint);

            if (numberOfMembersToRender > 2) {
                // With three members the horizontal divider crosses only the right half, where the
                // two quadrants sit; with four it spans the full width.
                int left = numberOfMembersToRender > 3 ? 0 : halfWidth;
                canvas.drawRect(left, halfHeight - sDividerHalfSize, width, halfHeight + sDividerHalfSize, sClearPaint);
            }
        }
    }

    public static Bitmap getDefaultAvatar(Resources resources) {
        // Until initStatic has run, this decodes a fresh bitmap on each call without caching it.
        return sDefaultImageBitmap == null ? BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID) : sDefaultImageBitmap;
    }

    @SuppressLint("NewApi")
    private void init(Context context) {
        if (Build.VERSION.SDK_INT >= 11) {
            // A software layer makes the CLEAR paint in drawAvatars erase to transparent pixels;
            // setLayerType exists only from API 11.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        initStatic(context.getResources());
        mImageLoader = ImageLoaderFactory.createImageLoader(context);

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(getResources().getColor(R.color.grape_primary));
        mSelectedPaint.setAlpha(128);
    }

    private static void initStatic(Resources resources) {
        // The block runs once per process; every later call sees a non-null default bitmap and
        // skips it.
        if (sDefaultImageBitmap == null) {
            sDefaultImageBitmap = BitmapFactory.decodeResource(resources, DEFAULT_IMAGE_ID);
            sSelectedBitmap = BitmapFactory.decodeResource(resources, R.drawable.messaging_avatar_selection_checkmark);
            sDividerHalfSize = resources.getDimensionPixelSize(R.dimen.grape_avatar_divider) / 2;
            sSrcRect = new Rect();
            sDstRect = new RectF();
            sCirclePath = new Path();
            sClearPaint = new Paint();
            sClearPaint.setAntiAlias(true);
            sClearPaint.setStyle(Paint.Style.FILL);
            if (Build.VERSION.SDK_INT >= 11) {
                // CLEAR ignores the colour and erases pixels; older platforms instead paint opaque
                // white with SRC.
                sClearPaint.setColor(0xff000000);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                sClearPaint.setColor(0xffffffff);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }
        }
    }

    private void loadImageIfNecessary(int memberIndex, final boolean isInLayoutPass) {
        FamilyMember member = mMemberList.get(memberIndex);
        ImageLoader.ImageContainer container = mImageContainerArray.get(memberIndex);

        // A member with an avatar URL is fetched; a null member or an empty URL gets the default
        // avatar.
        if (member != null && !TextUtils.isEmpty(member.avatar)) {
            if (container != null && container.getRequestUrl() != null) {
                if (container.getRequestUrl().equals(member.avatar)) {
                    // if the request is from the same URL, return.
                    return;
                }
                // A different URL replaces the old request, whose result would otherwise land in
                // this slot.
                container.cancelRequest();
                setImageBitmap(null);
            }

            ImageLoader.ImageContainer imageContainer =
                    mImageLoader.get(member.avatar, new AvatarImageListener(this, isInLayoutPass, memberIndex));
            // Stored so that a later layout pass sees the same URL and skips requesting it again.
            mImageContainerArray.put(memberIndex, imageContainer);

        } else { // no avatar for this person

            if (container != null) {
                container.cancelRequest();
                // Removed so that a later URL for this slot is not compared against the cancelled
                // request.
                mImageContainerArray.remove(memberIndex);
            }

            // use the default avatar
            addAvatar(memberIndex, sDefaultImageBitmap);
        }
    }
    /**
     * Load images for all family members.
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImagesIfNecessary(boolean isInLayoutPass) {
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // A zero-sized view cannot scale bitmaps yet, because PutScaledBitmap would drop them, so
        // loading waits for onLayout unless both dimensions wrap their content.
        boolean wrapContent = getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;

        // Only try to load the image if the view has a size or wraps its content.
        if (width != 0 || height != 0 || wrapContent) {
            // At most four slots are requested, matching the drawable quadrants.
            for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size()); i++) {
                loadImageIfNecessary(i, false);
            }
        }
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int numberOfMembers = mMemberList != null ? mMemberList.size() : 0;
        if (sDstRect == null || numberOfMembers <= 0) {
            return;
        }
        drawAvatars(getResources(), canvas, getWidth(), getHeight(), mAvatarArray, numberOfMembers);
        if (mIsSelected) {
            // drawAvatars leaves the shared path with an inverse fill type, so it is switched back
            // to fill the circle's interior with the half-transparent highlight before the
            // checkmark is centred on top.
            sCirclePath.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(sCirclePath, mSelectedPaint);
            canvas.drawBitmap(sSelectedBitmap, (getWidth() - sSelectedBitmap.getWidth())/2, (getHeight() - sSelectedBitmap.getHeight())/2,  null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout so that images deferred by a zero size get loaded; unchanged
        // URLs are skipped by loadImageIfNecessary.
        loadImagesIfNecessary(true);
    }

    public void setFamilyMember(FamilyMember member) {
        List<FamilyMember> familyMemberList = new ArrayList<>();
        // Wraps the single member in a new list so that one member and several members take the
        // same path.
        familyMemberList.add(member);
        setFamilyMembers(familyMemberList);
    }

    public void setFamilyMembers(List<FamilyMember> members) {
        mMemberList = members;

        // Cancel any pending requests.
        if (mImageContainerArray != null) {
            // Every outstanding request is cancelled before the arrays are replaced, so results
            // for the old members cannot reach the new slots.
            for (int i = 0; i < mImageContainerArray.size(); i++) {
                ImageLoader.ImageContainer container = mImageContainerArray.valueAt(i);
                if (container != null) {
                    container.cancelRequest();
                }
            }
        }

        mImageContainerArray = new SparseArray<>();

        mAvatarArray = new SparseArray<>();

        // If the view has no size yet, this loads nothing and onLayout retries.
        loadImagesIfNecessary(false);
    }

    @Override
    public void setSelected(boolean selected) {
        mIsSelected = selected;
        invalidate();
    }

    private class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final int aMemberIndex;
        private final Bitmap aBitmap;
        private final SparseArray<Bitmap> aTargetArray;
        private final int aWidth;
        private final int aHeight;
        private final int aNumberOfMembers;

        public PutScaledBitmap(int memberIndex, Bitmap bitmap) {
            aMemberIndex = memberIndex;
            aBitmap = bitmap;
            // The target array is captured now, so a result that finishes after setFamilyMembers
            // has replaced mAvatarArray lands in the discarded array and is never drawn.
            aTargetArray = mAvatarArray;
            aWidth = getWidth();
            aHeight = getHeight();
            aNumberOfMembers = mMemberList.size();
        }

        @Override
        protected Bitmap doInBackground(Void... aVoid) {
            return createScaledAvatarBitmap(aBitmap, aWidth, aHeight, aNumberOfMembers, aMemberIndex);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from a null bitmap or a zero size, leaves the slot empty.
            if (result != null) {
                aTargetArray.put(aMemberIndex, result);
                invalidate();
            }
        }
    }
}
