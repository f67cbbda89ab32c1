/*
 * Draws one to three member avatars as overlapping circles in a single view, loading each member's
 * avatar URL through Picasso. When a member has no image, it shows a coloured circle with name
 * text instead. Setting members copies the list, drops loaded bitmaps and pending loads, and
 * starts new loads; each layout pass requests the loads again at the current height. Each slot (0
 * to 2) keeps its loaded bitmap, and a per-slot target lets only the latest request for that slot
 * store a bitmap or trigger a redraw. onDraw places the circles from the view height and, when
 * selected, overlays a translucent disc and a checkmark.
 */
package com.miritec.android.shared.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup.LayoutParams;

import com.belroria.android.c.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.res.ViewStyleables;
import com.miritec.android.shared.ui.MemberColors;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.MemberStatusResolver;
import com.miritec.utils360.TextSizeUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupAvatarView extends CollageAvatarView {
    /**
     * Only the first three members get a load request and a circle; the rest of the list is kept
     * but never drawn.
     */
    public static final int MAX_AVATARS_DISPLAYED = 3;
    /**
     * Circle diameter as a fraction of view height when there are two or more members; a
     * 100px-tall view gives 57px circles and 57px load sizes.
     */
    private static final float SMALL_AVATAR_SCALE_FACTOR = 0.57f;
    /**
     * Static paints are shared by every instance; sPaintBg paints the white ring behind each
     * circle, and drawNameText sets sNamePaint's text size before each name is drawn.
     */
    private static final Paint sPaintBg = new Paint();
    private static final TextPaint sNamePaint = new TextPaint();
    private static final Paint sSelectedPaint = new Paint();
    /**
     * Decoded only by the first instance whose init finds it null, and then kept in a static;
     * sSelectedPaint is configured in that same step.
     */
    private static Bitmap sSelectedBitmap;
    /**
     * Maps a slot index to the load still pending for that slot; the entry is removed when the
     * load finishes, fails or has no URL.
     */
    private SparseArray<BitmapTarget> mBitmapTargetArray;
    /**
     * Maps a slot index to its loaded avatar; with no entry, onDraw shows the name circle instead.
     */
    private SparseArray<Bitmap> mAvatarArray;
    private int mMaxNameTextSize;
    private int mMinNameTextSize;
    private List<FamilyMember> mMemberList;
    private boolean mShowInitialForSingleAvatar;
    private boolean mIsSelected;

    static {
        sPaintBg.setColor(Color.WHITE);
        sPaintBg.setAntiAlias(true);

        sNamePaint.setAntiAlias(true);
        sNamePaint.setColor(Color.WHITE);
        sNamePaint.setTextAlign(Paint.Align.CENTER);
    }

    public GroupAvatarView(Context c) {
        super(c);
        init(c);
    }

    public GroupAvatarView(Context c, AttributeSet attrs) {
        super(c, attrs);

        TypedArray typedArray = c.getTheme().obtainStyledAttributes(attrs,
                ViewStyleables.Styleable.GroupAvatarView, 0, 0);
        if (typedArray != null) {
            try {
                // Attribute index 0 supplies the forcePartialText flag used when a lone member has
                // no bitmap; it defaults to false when the attribute is absent.
                mShowInitialForSingleAvatar = typedArray.getBoolean(0, false);
            } finally {
                typedArray.recycle();
            }
        }

        init(c);
    }

    @SuppressLint("NewApi")
    private void init(Context c) {
        mBitmapTargetArray = new SparseArray<BitmapTarget>();
        mAvatarArray = new SparseArray<Bitmap>();
        if (Build.VERSION.SDK_INT >= 11) {
            // disable hardware acceleration
            // setLayerType is only available on API 11 and above
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        Resources res = c.getResources();
        // drawNameText clamps fitted name text between these two sizes.
        mMinNameTextSize = res.getDimensionPixelSize(
                R.dimen.grape_map_avatar_text_minimum);
        mMaxNameTextSize = res.getDimensionPixelSize(
                R.dimen.grape_messaging_avatar_text);

        // The null check means only the first view decodes the checkmark and sets the selection
        // colour, at half alpha (128 of 255).
        if (sSelectedBitmap == null) {
            sSelectedBitmap = BitmapFactory.decodeResource(
                    c.getResources(),
                    R.drawable.messaging_avatar_selection_checkmark);

            sSelectedPaint.setColor(res.getColor(R.color.grape_primary));
            sSelectedPaint.setAlpha(128);
            sSelectedPaint.setAntiAlias(true);
        }
    }

    @Override
    public void setFamilyMember(FamilyMember member) {
        // With a fresh list and cleared arrays, targets from earlier requests no longer match
        // their slot, so their late callbacks are ignored.
        mMemberList = new ArrayList<FamilyMember>();
        mMemberList.add(member);
        mBitmapTargetArray.clear();
        mAvatarArray.clear();
        loadImagesIfNecessary();
    }

    @Override
    public void setFamilyMembers(List<FamilyMember> memberList) {
        mMemberList = new ArrayList<FamilyMember>();

        // A null list leaves an empty member list, so nothing is loaded or drawn; null entries are
        // kept and later drawn as inactive circles without text.
        if (memberList != null)
            for (FamilyMember member : memberList)
                mMemberList.add(member);

        mBitmapTargetArray.clear();
        mAvatarArray.clear();
        loadImagesIfNecessary();
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag lives in this field rather than in the superclass, and only this view's onDraw
        // reads it.
        mIsSelected = selected;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Does not invalidate; the new value takes effect at the next draw.
     */
    public void setShowInitialForSingleAvatar(boolean showInitial) {
        mShowInitialForSingleAvatar = showInitial;
    }

    /**
     * Receives one Picasso load for one slot, and acts only while mBitmapTargetArray still holds
     * this very instance for its slot, so results from replaced requests are dropped.
     */
    private class BitmapTarget implements Target {
        private int memberIndex;

        public BitmapTarget(int i) {
            memberIndex = i;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            if (mBitmapTargetArray.get(memberIndex) != this) return;
            // Stores the bitmap, removes the pending entry, then redraws so onDraw picks up the
            // bitmap.
            mAvatarArray.put(memberIndex, bitmap);
            mBitmapTargetArray.delete(memberIndex);
            invalidate();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure the slot gets no new bitmap, so the redraw shows the name circle, or any
            // bitmap the slot already held.
            if (mBitmapTargetArray.get(memberIndex) != this) return;
            mBitmapTargetArray.delete(memberIndex);
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeholderDrawable) {
        }
    }

    private void loadImagesIfNecessary() {
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        boolean doesWrapContent = getLayoutParams() != null &&
                getLayoutParams().height == LayoutParams.WRAP_CONTENT &&
                getLayoutParams().width == LayoutParams.WRAP_CONTENT;

        // An unmeasured 0x0 view waits for onLayout unless both layout dimensions are
        // WRAP_CONTENT. In that case loads start at size 0 and are not resized.
        if (width == 0 && height == 0 && !doesWrapContent) {
            return;
        }

        int memberCount = mMemberList.size();
        // One member fills the full height; otherwise circles use 0.57 of it, so height 100 with
        // three members requests 57x57 images.
        int avatarSize = (int) ((memberCount == 1 ? 1 : SMALL_AVATAR_SCALE_FACTOR) * getHeight());

        // Each call installs new targets in slots 0 to 2, superseding any still pending; bitmaps
        // already loaded stay until a new one arrives.
        for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, memberCount); i++) {
            FamilyMember member = mMemberList.get(i);
            BitmapTarget target = new BitmapTarget(i);
            mBitmapTargetArray.put(i, target);

            if (member != null && !TextUtils.isEmpty(member.avatar)) {
                RequestCreator request = Picasso.with(this.getContext())
                        .load(member.avatar);
                // Resizes only for a positive size; centre-crop keeps the square image filled.
                if (avatarSize > 0) request.resize(avatarSize, avatarSize).centerCrop();
                request.into(target);
            } else {
                // With no URL the pending entry is dropped, so the slot is drawn as a name circle.
                mBitmapTargetArray.delete(i);
                invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass, so loads are requested again with the height just laid out.
        loadImagesIfNecessary();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int memberCount = mMemberList != null ? mMemberList.size() : 0;

        if (memberCount > 0) {
            // prepare
            Resources res = getResources();

            int availableWidth = this.getWidth();
            int availableHeight = this.getHeight();

            float borderWidthDp = 1.6f;
            float strokeWidth = DensityUtils.dpToPx(res, borderWidthDp);

            // The view centre serves as the centre and radius of the single-member circle and of
            // the selection overlay.
            float fullWidth = availableWidth * 0.5f;
            float fullHeight = availableHeight * 0.5f;
            float smallWidth = availableHeight * SMALL_AVATAR_SCALE_FACTOR;
            float smallHeight = smallWidth;
            float smallRadius = smallWidth * 0.5f;

            // The top-left small circle sits one stroke in from the edges; with height 100 and
            // stroke s, its centre is (28.5+s, 28.5+s) and its radius 28.5.
            float topLeftCenterX = smallWidth * 0.5f + strokeWidth;
            float topLeftCenterY = smallHeight * 0.5f + strokeWidth;
            // Vertical shift for the second of three circles: half the top-left centre, so
            // (28.5+s)/2.
            float bottomRightCenterY = topLeftCenterY / 2f;
            float bottomLeftCenterY = topLeftCenterY + strokeWidth;

            Paint bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);

            // draw potentially three avatars
            // first avatar
            if (memberCount >= 1) {
                Bitmap bitmap = mAvatarArray.get(0);

                if (memberCount == 1) {
                    if (bitmap != null) {
                        bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
                        // A single bitmap circle has radius half the height and is centred in the
                        // view; its bitmap was loaded at full height, so it spans the circle when
                        // the view is square.
                        canvas.drawCircle(fullWidth, fullHeight, fullHeight, bitmapPaint);
                    } else {
                        // A single member without a bitmap gets a circle spanning the width with
                        // no ring stroke, and mShowInitialForSingleAvatar decides whether the text
                        // is partial.
                        drawNameText(mMemberList.get(0), canvas, availableWidth, fullWidth, fullHeight,
                                fullWidth, 0, mShowInitialForSingleAvatar);
                    }
                } else {
                    if (bitmap != null) {
                        bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
                        drawRoundAvatar(bitmap, canvas, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, bitmapPaint);
                    } else {
                        drawNameText(mMemberList.get(0), canvas, smallWidth, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, true);
                    }
                }
            }

            // second avatar
            if (memberCount >= 2) {
                Bitmap bitmap = mAvatarArray.get(1);

                // Resets to the identity matrix so this translation starts from the view origin
                // instead of stacking on an earlier one.
                canvas.setMatrix(null);

                if (memberCount == 2) {
                    if (bitmap != null) {
                        bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
                        // With two members, the top-left centre is shifted by itself, placing the
                        // second circle diagonally down-right at (57+2s, 57+2s) for height 100.
                        canvas.translate(topLeftCenterX, topLeftCenterY);
                        drawRoundAvatar(bitmap, canvas, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, bitmapPaint);
                    } else {
                        FamilyMember member = mMemberList.get(1);
                        canvas.translate(topLeftCenterX, topLeftCenterY);
                        drawNameText(member, canvas, smallWidth, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, true);
                    }
                } else {
                    if (bitmap != null) {
                        bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
                        // With three members, the circle shifts right by the same amount but down
                        // only half as much.
                        canvas.translate(topLeftCenterX, bottomRightCenterY);
                        drawRoundAvatar(bitmap, canvas, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, bitmapPaint);
                    } else {
                        FamilyMember member = mMemberList.get(1);
                        canvas.translate(topLeftCenterX, bottomRightCenterY);
                        drawNameText(member, canvas, smallWidth, topLeftCenterX, topLeftCenterY,
                                smallRadius, strokeWidth, true);
                    }
                }
            }

            // third avatar
            if (memberCount >= 3) {
                Bitmap bitmap = mAvatarArray.get(2);

                // Resets again; the third circle keeps the top-left X and is shifted only
                // downward, below the first, and painted last it covers any overlap.
                canvas.setMatrix(null);

                if (bitmap != null) {
                    bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));
                    canvas.translate(0.0f, bottomLeftCenterY);
                    drawRoundAvatar(bitmap, canvas, topLeftCenterX, topLeftCenterY, smallRadius, strokeWidth, bitmapPaint);
                } else {
                    FamilyMember member = mMemberList.get(2);
                    canvas.translate(0.0f, topLeftCenterY);
                    drawNameText(member, canvas, smallWidth, topLeftCenterX, topLeftCenterY, smallRadius, strokeWidth, true);
                }
            }

            // Selection is drawn over all avatars: a half-transparent disc of radius half the
            // width, then the checkmark centred; the canvas is reset first because avatar
            // translations remain.
            if (mIsSelected) {
                canvas.setMatrix(null);

                canvas.drawCircle(fullWidth, fullHeight, fullWidth, sSelectedPaint);

                bitmapPaint.setShader(new BitmapShader(sSelectedBitmap, TileMode.CLAMP, TileMode.CLAMP));
                canvas.drawBitmap(sSelectedBitmap,
                        fullWidth - sSelectedBitmap.getWidth() / 2,
                        fullHeight - sSelectedBitmap.getHeight() / 2,
                        null);
            }
        }
    }

    /**
     * Draws a white ring of radius plus strokeWidth (skipped for zero stroke), then the
     * bitmap-filled circle. The shader anchors the bitmap's top-left at the current canvas origin,
     * not at the circle, and CLAMP repeats edge pixels beyond the bitmap.
     */
    private void drawRoundAvatar(Bitmap bitmap, Canvas canvas, float centerX, float centerY,
                                 float radius, float strokeWidth, Paint bitmapPaint) {
        bitmapPaint.setShader(new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP));

        if (strokeWidth > 0) {
            canvas.drawCircle(centerX, centerY, radius + strokeWidth, sPaintBg);
        }
        canvas.drawCircle(centerX, centerY, radius, bitmapPaint);
    }

    private void drawNameText(FamilyMember member, Canvas canvas, float diameter, float centerX,
                              float centerY, float radius, float strokeWidth,
                              boolean forcePartialText) {

        Paint bgPaint = new Paint();

        // Null members and members in STALE or NOT_CONNECTED state get the inactive colour; all
        // others get the colour for their position.
        if (member != null &&
                member.getState() != FamilyMember.State.STALE &&
                member.getState() != FamilyMember.State.NOT_CONNECTED) {
            bgPaint.setColor(MemberColors.getColorForPosition(member.position));
        } else {
            bgPaint.setColor(MemberColors.getInactiveColor());
        }

        // The ring is always drawn; with strokeWidth 0 the coloured circle covers it exactly.
        canvas.drawCircle(centerX, centerY, radius + strokeWidth, sPaintBg);
        canvas.drawCircle(centerX, centerY, radius, bgPaint);

        // Null members and empty first names get only the coloured circle, with no text.
        if (member != null && !TextUtils.isEmpty(member.firstName)) {
            // Fits the first name to 70% of the diameter, capped at the max size and raised to the
            // min; a diameter of 57 gives a 39.9px width budget.
            float size = TextSizeUtils.getFittingTextSize(member.firstName, 0.7f * diameter, mMaxNameTextSize, sNamePaint);
            sNamePaint.setTextSize(Math.max(mMinNameTextSize, size));

            // MemberStatusResolver picks the string actually drawn from the member, the
            // forcePartialText flag, the min size, the paint and the diameter.
            String firstNameText = MemberStatusResolver.getNameText(member,
                    forcePartialText,
                    mMinNameTextSize,
                    sNamePaint,
                    diameter);

            // The baseline is centerY minus the mean of descent and ascent; ascent -30 and descent
            // 8 put it at centerY + 11, centring the glyphs vertically.
            canvas.drawText(firstNameText,
                    centerX,
                    centerY - ((sNamePaint.descent() + sNamePaint.ascent()) / 2),
                    sNamePaint);
        }
    }
}
