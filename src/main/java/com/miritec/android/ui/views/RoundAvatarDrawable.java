/*
 * Draws up to four family member avatars as one circle split into tiles. A tile with no bitmap
 * shows a coloured background with the member's first name instead. setFamilyMembers or
 * setFamilyMember cancels outstanding requests, then loadImage posts a Volley request on the main
 * thread for each shown index, and AvatarLoadListener hands results back through putAvatar.
 * Non-null bitmaps are scaled on a background executor by PutScaledBitmap, stored per index, and
 * followed by invalidateSelf. Static paints, sizes and bitmaps are shared by all instances and
 * filled once by the first constructor.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.toolbox.ImageLoader;
import com.belroria.android.c.R;
import com.miritec.android.AppExecutors;
import com.miritec.android.network.ImageLoaderFactory;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.utils360.TextSizeFitter;

import java.util.ArrayList;
import java.util.List;

public class RoundAvatarDrawable extends Drawable {

    /**
     * Caps both the requests made in loadImages and the tiles drawn. Extra members get no tile,
     * but their count still drives the layout, so five members lay out like four.
     */
    public static final int MAX_AVATARS_DISPLAYED = 4;

    /**
     * The static fields below are shared by every instance and set once in loadResources.
     * sSelectedBitmap doubles as the marker that they have been loaded.
     */
    private static Bitmap sSelectedBitmap;
    private static int sAvatarSize;
    private static int sDividerHalfSize;
    private static Paint sClearPaint;
    private static Bitmap sDefaultAvatar;
    private static int sMinimumNameTextSize;
    /**
     * Background colours for name tiles, picked by mPosition modulo the array length.
     */
    private static final int[] sNameBackgroundColors = new int[] {
            Color.parseColor("#FFAD70"), Color.parseColor("#FF7670"), Color.parseColor("#B970FF"),
            Color.parseColor("#FF9470"), Color.parseColor("#7B70FF"), Color.parseColor("#FF70A9"),
            Color.parseColor("#E070FF")
    };
    /**
     * Name tile background used instead of the palette when mIsOff is set.
     */
    private static final int sOffColor = Color.parseColor("#929393");

    /**
     * Bound to the context's main looper so image requests can be started on the main thread.
     */
    private final Handler mMainHandler;
    protected final Context mContext;

    protected List<FamilyMember> mMemberList;
    /**
     * Scaled bitmaps per tile index; a null entry makes draw fall back to a name tile or the
     * default avatar.
     */
    private SparseArray<Bitmap> mAvatarArray;
    /**
     * Volley request containers per tile index. setFamilyMembers cancels and clears all of them,
     * and loadImage compares their URL to skip a repeat request.
     */
    SparseArray<ImageLoader.ImageContainer> mImageContainerArray;
    ImageLoader mImageLoader;
    /**
     * Set true by AvatarLoadListener and by loadImage for members without an avatar; cleared
     * whenever the member list is replaced.
     */
    boolean mIsLoaded;
    /**
     * These three objects are reused by every draw call rather than allocated per frame.
     */
    private final Rect mSrcRect;
    private final RectF mDstRect;
    private final Path mCirclePath;
    private boolean mIsSelected;
    private boolean mShowName;
    private boolean mIsOff;
    private Paint mSelectedPaint;
    /**
     * Stays null until setColorFilter receives a filter; a null paint makes drawBitmap draw
     * unfiltered.
     */
    private Paint mColorFilterPaint;
    private final Paint mNameBackgroundPaint;
    private final TextPaint mNamePaint;
    /**
     * Holds the last name drawn, either the full first name or its ellipsized form.
     */
    private String mNameText;
    /**
     * Used only to pick the name tile colour.
     */
    private int mPosition;

    public RoundAvatarDrawable(Context context) {
        mContext = context;
        mMainHandler = new Handler(context.getMainLooper());
        mIsLoaded = false;

        mAvatarArray = new SparseArray<>();
        mImageContainerArray = new SparseArray<>();
        mSrcRect = new Rect();
        mDstRect = new RectF();
        mCirclePath = new Path();

        final Resources resources = context.getResources();
        mNamePaint = new TextPaint();
        mNamePaint.setAntiAlias(true);
        mNamePaint.setColor(0xffffffff);
        mNamePaint.setTextAlign(Paint.Align.CENTER);
        // Starting size only; draw overwrites it per tile with the fitted size.
        mNamePaint.setTextSize(
                resources.getDimensionPixelSize(R.dimen.grape_map_avatar_text_maximum));
        mNamePaint.setTypeface(Typeface.SERIF);

        mNameBackgroundPaint = new Paint();

        // Must run before setBounds below, because the intrinsic size comes from the static
        // sAvatarSize filled here.
        loadResources(resources);
        mImageLoader = ImageLoaderFactory.getImageLoader(mContext);

        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(resources.getColor(R.color.grape_primary));
        mSelectedPaint.setAlpha(128);

        mColorFilterPaint = null;

        // Bounds default to the square intrinsic size, e.g. a 96px avatar dimension gives
        // 0,0,96,96.
        setBounds(0, 0, this.getIntrinsicWidth(), this.getIntrinsicHeight());

        mShowName = true;
        mIsOff = false;
    }

    /**
     * Scales a fetched bitmap to the tile it will fill. Tiles spanning the full circle height (one
     * member, either half of two, the left half of three) keep the full dimension, while quarter
     * tiles use half of it. With dimen 96 and four members, each bitmap becomes 48x48. A null
     * bitmap or non-positive dimension yields null, which PutScaledBitmap then discards.
     */
    private static Bitmap createScaledAvatarBitmap(Bitmap bitmap, int dimen, int avatarCount,
            int avatarNumber) {
        Bitmap result = null;
        if (bitmap != null && dimen > 0) {
            int scaleFactor = 2;
            if (avatarCount == 1
                    || avatarCount == 2
                    || (avatarNumber == 0 && avatarCount == 3)) {
                scaleFactor = 1;
            }

            result = Bitmap.createScaledBitmap(bitmap, dimen / scaleFactor, dimen / scaleFactor,
                    true);
        }
        return result;
    }

    /**
     * Clears the tile's bitmap before anything else, so the tile draws as a name tile until a new
     * result arrives through putAvatar.
     */
    private void loadImage(final int i) {
        final FamilyMember familyMember = mMemberList.get(i);
        ImageLoader.ImageContainer current = mImageContainerArray.get(i);
        putAvatar(i, null);

        // If there's no family member, or the member has no avatar, there is
        // nothing to load.
        if (familyMember == null || TextUtils.isEmpty(familyMember.avatar)) {
            if (current != null) {
                // Removing the container keeps later URL comparisons for this index from matching
                // a cancelled request.
                current.cancelRequest();
                mImageContainerArray.remove(i);
            }

            // A member without an avatar counts as finished, since the name tile is its final
            // look.
            mIsLoaded = true;
            invalidateSelf();
            return;
        }

        // Check if the URL requested is the same URL that has been loaded for
        // this index. If so, we don't need to make a network call.
        // If we're requesting a different URL for this index, cancel the
        // in-flight request first.
        if (current != null && current.getRequestUrl() != null) {
            if (current.getRequestUrl().equals(familyMember.avatar)) {
                return;
            }
            current.cancelRequest();
        }

        // Volley's ImageLoader.get must be called on the main thread, so the request is posted
        // there. The listener carries the index so the result lands in the right tile.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mImageLoader.get(familyMember.avatar,
                        new AvatarLoadListener(RoundAvatarDrawable.this, i));
            }
        });
    }

    /**
     * Only the first MAX_AVATARS_DISPLAYED members get requests, matching the tiles draw paints.
     */
    private void loadImages() {
        // Nothing to load if no members have been set.
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }

        final int memberCount = Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size());
        for (int i = 0; i < memberCount; ++i) {
            loadImage(i);
        }
    }

    /**
     * A null bitmap is stored at once on the calling thread and triggers a redraw. A non-null one
     * reaches mAvatarArray only after background scaling, in onPostExecute on the main thread, so
     * the tile shows its name until then.
     */
    final void putAvatar(int position, Bitmap bitmap) {
        if (bitmap == null) {
            mAvatarArray.put(position, null);
            invalidateSelf();
        } else {
            // Scale the bitmap in the background.
            new PutScaledBitmap(position, bitmap).executeOnExecutor(AppExecutors.getExecutor());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A null list draws nothing, the same as an empty one.
        final int memberCount = mMemberList != null ? mMemberList.size() : 0;

        if (mDstRect != null && memberCount > 0) {
            final Rect bounds = canvas.getClipBounds();
            // The circle is inscribed in the top-left square of the clip bounds; a 96x96 clip
            // gives radius 48 and centre 48,48.
            final int diameter = Math.min(bounds.width(), bounds.height());
            final int radius = diameter / 2;

            final int centerX = bounds.left + radius;
            final int centerY = bounds.top + radius;

            int i;

            mCirclePath.reset();
            mCirclePath.addCircle(centerX, centerY, radius, Path.Direction.CCW);

            final int drawMemberCount = Math.min(MAX_AVATARS_DISPLAYED, memberCount);
            // Tile layout by member count: one member fills the square; two get left and right
            // halves; three get a full-height left half at index 0 plus top-right and bottom-right
            // quarters; four or more get top-left, top-right, bottom-left and bottom-right
            // quarters in index order.
            for (i = 0; i < drawMemberCount; ++i) {
                // For example, with three members and i=2, left becomes left+radius and top
                // becomes top+radius, while right and bottom stay at the edges, giving the
                // bottom-right quarter.
                mDstRect.left = i != 0 && (i != 2 || memberCount <= 3)
                        ? bounds.left + radius
                        : bounds.left;
                mDstRect.top = (i == 0 || i == 1) ? bounds.top : bounds.top + radius;
                mDstRect.right = (i != 0 || memberCount <= 1) && (i != 2 || memberCount <= 3)
                        ? bounds.right
                        : bounds.left + radius;
                mDstRect.bottom = (i != 0 || memberCount <= 3) && (i != 1 || memberCount <= 2)
                        ? bounds.bottom
                        : bounds.top + radius;

                Bitmap bmp = mAvatarArray.valueAt(i);

                // With names hidden, a missing bitmap falls back to the bundled default avatar
                // instead of a name tile.
                if (bmp == null && !mShowName) {
                    bmp = sDefaultAvatar;
                }

                if (bmp == null) {
                    if (mIsOff) {
                        mNameBackgroundPaint.setColor(sOffColor);
                    } else {
                        // For example, mPosition 9 with seven colours selects index 2.
                        mNameBackgroundPaint
                                .setColor(sNameBackgroundColors[mPosition
                                        % sNameBackgroundColors.length]);
                    }

                    canvas.drawRect(mDstRect, mNameBackgroundPaint);
                    // The background is painted even when the member or first name is missing,
                    // leaving a plain coloured tile.
                    final FamilyMember familyMember = mMemberList.get(i);

                    // Text size is fitted to 70% of the tile width, capped at the maximum
                    // dimension and floored at the minimum. Only at the floor can the name still
                    // be too wide, so it is then ellipsized to 85% of the width.
                    if (familyMember != null
                            && !TextUtils.isEmpty(familyMember.firstName)) {
                        // Scale the text size.
                        mNamePaint.setTextSize(Math.max(sMinimumNameTextSize,
                                TextSizeFitter.getFittedTextSize(
                                        familyMember.firstName,
                                        mDstRect.width() * 0.7f,
                                        mContext.getResources().getDimensionPixelSize(
                                                R.dimen.grape_map_avatar_text_maximum),
                                        mNamePaint)));

                        // Only do text ellipsis if we reached the minimum text
                        // size.
                        if (mNamePaint.getTextSize() > sMinimumNameTextSize) {
                            mNameText = familyMember.firstName;
                        } else {
                            mNameText = TextUtils.ellipsize(familyMember.firstName, mNamePaint,
                                    mDstRect.width() * 0.85f,
                                    TextUtils.TruncateAt.END).toString();
                        }

                        // Center the name vertically using the font metrics.
                        canvas.drawText(
                                mNameText,
                                mDstRect.centerX(),
                                mDstRect.centerY()
                                        - (mNamePaint.descent() + mNamePaint.ascent()) / 2f,
                                mNamePaint);
                    }
                } else if (memberCount == 2 || (memberCount == 3 && i == 0)) {
                    // Half-width, full-height tiles take the middle half of the bitmap's width.
                    // For example, columns 24 to 72 of a 96-wide bitmap give a 48x96 source for a
                    // 48x96 tile, with no stretching.
                    mSrcRect.left = bmp.getWidth() / 4;
                    mSrcRect.right = mSrcRect.left * 3;
                    mSrcRect.top = 0;
                    mSrcRect.bottom = bmp.getHeight();

                    // The default avatar is drawn without the colour filter.
                    canvas.drawBitmap(bmp, mSrcRect, mDstRect,
                            bmp != sDefaultAvatar ? mColorFilterPaint : null);
                } else {
                    // A null source rect draws the whole bitmap scaled into the tile.
                    canvas.drawBitmap(bmp, null, mDstRect,
                            bmp != sDefaultAvatar ? mColorFilterPaint : null);
                }
            }

            // The inverse fill covers everything outside the circle, so drawing it with the clear
            // paint removes the square's corners.
            mCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawPath(mCirclePath, sClearPaint);

            // Dividers are gaps 2*sDividerHalfSize wide. A vertical one is drawn for two or more
            // members and a horizontal one for three or more. For exactly three members, the
            // horizontal gap spans only the right half, because the left tile is undivided.
            if (memberCount > 1) {
                canvas.drawRect(radius - sDividerHalfSize, 0, radius + sDividerHalfSize, diameter,
                        sClearPaint);

                if (memberCount > 2) {
                    canvas.drawRect((memberCount > 3) ? 0 : radius, radius - sDividerHalfSize,
                            diameter, radius + sDividerHalfSize, sClearPaint);
                }
            }
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return sAvatarSize;
    }

    @Override
    public int getIntrinsicWidth() {
        return sAvatarSize;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * A non-null sSelectedBitmap marks the shared statics as already loaded.
     */
    protected boolean hasLoadedResources() {
        return sSelectedBitmap != null;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Runs its body only for the first instance; later instances reuse the statics even when
     * passed different resources.
     */
    protected void loadResources(Resources resources) {
        if (!hasLoadedResources()) {
            sAvatarSize = resources.getDimensionPixelSize(R.dimen.grape_map_avatar);
            sDividerHalfSize = resources.getDimensionPixelSize(R.dimen.grape_avatar_divider) / 2;

            sClearPaint = new Paint();
            sClearPaint.setAntiAlias(true);
            sClearPaint.setStyle(Paint.Style.FILL);

            // On API 11 and above, CLEAR mode punches transparent holes. Below that, SRC with
            // opaque white paints the masked areas white instead.
            if (Build.VERSION.SDK_INT >= 11) {
                sClearPaint.setColor(0xff000000);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                sClearPaint.setColor(0xffffffff);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            }

            sMinimumNameTextSize = resources.getDimensionPixelSize(R.dimen.grape_map_avatar_text_minimum);
            sSelectedBitmap = BitmapFactory.decodeResource(resources,
                    R.drawable.messaging_avatar_selection_checkmark);
            sDefaultAvatar = BitmapFactory.decodeResource(resources,
                    R.drawable.img_pillar_no_avatar);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // A null filter leaves any earlier filter paint in place.
        if (cf != null) {
            mColorFilterPaint = new Paint();
            mColorFilterPaint.setColorFilter(cf);
        }
    }

    /**
     * Wraps one member in a new list unless the current single member matches on state, location
     * sharing, first name and avatar. In that case requests, images and position stay as they are.
     */
    public void setFamilyMember(FamilyMember familyMember) {
        if (familyMember != null) {
            // If the member list already contains this member, leave it
            // unchanged.
            if (mMemberList != null && mMemberList.size() == 1) {
                final FamilyMember member = mMemberList.get(0);
                if (member != null
                        && member.getState() == familyMember.getState()
                        && member.features.shareLocation == familyMember.features.shareLocation
                        && TextUtils.equals(member.firstName, familyMember.firstName)
                        && TextUtils.equals(member.avatar, familyMember.avatar)) {
                    return;
                }
            }

            List<FamilyMember> members = new ArrayList<>();
            members.add(familyMember);
            setFamilyMembers(members);
            // The position is applied after loading has started and only affects the name tile
            // colour.
            setPosition(familyMember.position);
        }
    }

    /**
     * Replacing the list always cancels every tracked request and restarts loading, even for an
     * identical list. The list reference is stored, not copied.
     */
    public void setFamilyMembers(List<FamilyMember> members) {
        mMemberList = members;

        if (mMemberList != null && mMemberList.size() == 1) {
            final FamilyMember member = mMemberList.get(0);
            // Only a single member who is not the current user and whose state is STALE gets the
            // grey background.
            mIsOff = member != null && !member.isCurrentUser(mContext)
                    && member.getState() == FamilyMember.State.STALE;
        } else {
            mIsOff = false;
        }

        if (mImageContainerArray != null) {
            int len = mImageContainerArray.size();
            for (int i = 0; i < len; i++) {
                ImageLoader.ImageContainer mImageContainer = mImageContainerArray.valueAt(i);
                if (mImageContainer != null) {
                    mImageContainer.cancelRequest();
                }
            }
            mImageContainerArray.clear();
        }

        // Reset before loadImages, which can set it true again for members without avatars.
        mIsLoaded = false;
        loadImages();
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidateSelf();
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
        // Resets the bounds to the intrinsic square before redrawing.
        this.setBounds(0, 0, this.getIntrinsicWidth(), this.getIntrinsicHeight());
        invalidateSelf();
    }

    public void setShowName(boolean showName) {
        mShowName = showName;
        invalidateSelf();
    }

    /**
     * Renders at the intrinsic size into a new ARGB_8888 bitmap. Areas removed by the clear paint
     * are transparent there on API 11 and above.
     */
    public Bitmap toBitmap() {
        BroadcastHelper.checkThread();
        Bitmap b = Bitmap.createBitmap(getIntrinsicWidth(),
                getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        draw(c);
        return b;
    }

    /**
     * Scales one avatar off the main thread, then stores it under its member index when finished.
     */
    private class PutScaledBitmap extends AsyncTask<Void, Void, Bitmap> {
        private final int aMemberIndex;
        private final Bitmap aBitmap;

        public PutScaledBitmap(int aMemberIndex, Bitmap aBitmap) {
            this.aMemberIndex = aMemberIndex;
            this.aBitmap = aBitmap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The target size is the larger intrinsic side. The member count is read when the task
            // runs, so it reflects the list at that moment.
            return createScaledAvatarBitmap(aBitmap,
                    Math.max(getIntrinsicWidth(), getIntrinsicHeight()), mMemberList.size(),
                    aMemberIndex);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from an absent bitmap or a zero size, leaves the tile's current entry
            // untouched.
            if (result != null) {
                mAvatarArray.put(aMemberIndex, result);
                invalidateSelf();
            }
        }
    }
}
