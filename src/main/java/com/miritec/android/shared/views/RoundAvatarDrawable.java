package com.miritec.android.shared.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belroria.android.c.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.ui.MemberColors;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.MemberStatusResolver;

import java.util.ArrayList;
import java.util.List;

public class RoundAvatarDrawable extends Drawable
{
	/**** Avatar images ****/
	protected List<FamilyMember> mMemberList;
	protected List<Boolean> mMemberAvatarLoaded;

	/**** Constants/Settings ****/
	private static final float SMALL_AVATAR_SCALE_FACTOR = 0.57f;

	/**
	 * Only the first three members are loaded and drawn; the rest are ignored.
	 */
	public final static int MAX_AVATARS_DISPLAYED = 3;

	public interface OnLoadListener
	{
		public void onLoadComplete();
	}

	/**** Resources shared across all instances ****/
	private static int sAvatarSize;

	/** Paint used to clear pixels. */
	private static Paint sClearPaint;

	/** The paint used to draw a white border around the avatar. */
	private static final Paint sPaintBg = new Paint();

	/** The paint used to draw the user's first initial. */
	private static final TextPaint sNamePaint = new TextPaint();

	private static final Paint sSelectedPaint = new Paint();
	
	private static Bitmap sSelectedBitmap;
	
	static
	{
		sPaintBg.setColor(Color.WHITE);
		sPaintBg.setAntiAlias(true);

		sNamePaint.setAntiAlias(true);
		sNamePaint.setColor(Color.WHITE);
		sNamePaint.setTextAlign(Align.CENTER);
	}

	/**** Paints & Bitmaps used to draw the avatar ****/

	/** The Android context. */
	protected final Context mContext;

	protected int hatVariant;

	/** The color filter to apply to the complete drawable. */
	private Paint mColorFilterPaint;

	/** Array of avatar bitmaps to load */
	private SparseArray<Bitmap> mAvatarArray;

	/** Array of bitmap targets to listen for updates */
	private SparseArray<BitmapTarget> mBitmapTargetArray;

	/** Whether the avatar is drawn as selected. */
	private boolean mIsSelected;

	/**** Resources used to draw the drawable, which may vary by instance ****/

	/** Paint used to draw the user's first name. */
	private final TextPaint mNamePaint;

	/** The minimum and maximum font sizes used to draw the user's first name. */
	private int mMinNameTextSize;
	private int mMaxNameTextSize;

	public void setMMaxNameTextSize(int mMaxNameTextSize) {
		this.mMaxNameTextSize = mMaxNameTextSize;
	}

	/**
	 * Constructs a drawable that can render an avatar image and border.
	 *
	 * @param context The Android context.
	 */
	public RoundAvatarDrawable(final Context context, int variant)
	{
		mContext = context;
		hatVariant = variant;

		mAvatarArray = new SparseArray<Bitmap>();
		mBitmapTargetArray = new SparseArray<BitmapTarget>();

		final Resources resources = context.getResources();

		// Get the name text size bounds
		mMinNameTextSize = resources.getDimensionPixelSize(R.dimen.grape_map_avatar_text_minimum);
		mMaxNameTextSize = resources.getDimensionPixelSize(R.dimen.grape_messaging_avatar_text);

		// Construct the paint used to draw the text for the user's name
		mNamePaint = new TextPaint();
		mNamePaint.setAntiAlias(true);
		mNamePaint.setColor(Color.WHITE);
		mNamePaint.setTextAlign(Align.CENTER);
		mNamePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.grape_map_avatar_text_maximum));

		// Load the shared resources
		loadResources(resources);
		
		if (sSelectedBitmap == null) {
			sSelectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.messaging_avatar_selection_checkmark);
		}
		sSelectedPaint.setColor(resources.getColor(R.color.grape_primary));
		sSelectedPaint.setAlpha(128);
		sSelectedPaint.setAntiAlias(true);

		mColorFilterPaint = null;

		// Set the bounds to the intrinsic size
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}

	/*
	 * Listener for final load images.
	 */
	protected OnLoadListener mOnLoadListener;
	public void setOnLoadListener(OnLoadListener listener)
	{
		mOnLoadListener = listener;
	}

	protected void loadResources(final Resources resources)
	{
		// Shared static resources are loaded once, by the first instance; sSelectedBitmap being
		// non-null is taken as the sign that loading is done.
		if (!hasLoadedResources())
		{
			// Get the size in pixels for the default avatar
			sAvatarSize = resources.getDimensionPixelSize(R.dimen.grape_map_avatar);

			// Prepare the paint used to clear pixels
			sClearPaint = new Paint();
			sClearPaint.setAntiAlias(true);
			sClearPaint.setStyle(Paint.Style.FILL);
			// From API 11 the paint clears pixels to transparent; before that it paints opaque
			// white instead.
			if (Build.VERSION.SDK_INT >= 11)
			{
				sClearPaint.setColor(Color.BLACK);
				sClearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			}
			else
			{
				sClearPaint.setColor(Color.WHITE);
				sClearPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			}

			// Load the selection check mark
			sSelectedBitmap = BitmapFactory.decodeResource(resources, R.drawable.messaging_avatar_selection_checkmark);
		}
	}

	protected boolean hasLoadedResources()
	{
		return sSelectedBitmap != null;
	}

	/**
	 * Sets the single family member whose avatar is drawn.
	 * 
	 */
	public void setFamilyMember(final FamilyMember familyMember)
	{
		if (familyMember != null)
		{
			// Skip reloading when the single member's avatar data hasn't changed
			if(mMemberList!=null && mMemberList.size()==1) {
				FamilyMember oldMem = mMemberList.get(0);
				if(oldMem!=null) {
					if(oldMem.getState()==familyMember.getState() &&
						oldMem.features.shareLocation==familyMember.features.shareLocation &&
						TextUtils.equals(oldMem.firstName, familyMember.firstName) &&
						TextUtils.equals(oldMem.avatar, familyMember.avatar)) {
						return;
					}
				}
			}
			
			mMemberList = new ArrayList<FamilyMember>();
			mMemberList.add(new FamilyMember(familyMember));
			loadImages();
		}
	}

	/**
	 * Sets the list of family members whose avatars are drawn on this drawable.
	 *
	 * @param familyMembers
	 *            The avatar images to load, in priority order.
	 */
	public void setFamilyMembers(final List<FamilyMember> familyMembers)
	{
		mMemberList = MemberStatusResolver.resolve(familyMembers);
		loadImages();
	}

	public FamilyMember getFirstFamilyMember() {
		FamilyMember firstMember = null;
		if (mMemberList != null && !mMemberList.isEmpty()) {
			firstMember = mMemberList.get(0);
		}
		return firstMember;
	}
	
	private boolean mShowInitialForSingleAvatar;

	public void setSelected(boolean selected)
	{
		mIsSelected = selected;
		// Selection also resets the bounds to the intrinsic size.
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
		invalidateSelf();
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	public boolean isLoaded()
	{
		if (mMemberAvatarLoaded != null)
		{
			for (Boolean b : mMemberAvatarLoaded)
			{
				// Flags are only ever added as false, so unboxing here never meets null.
				if (b == false)
				{
					return false;
				}
			}
		}
		else
		{
			// No load has started yet, so the drawable counts as not loaded.
			return false;
		}
		return true;
	}

	/*
	 * Go through all the images that need to be loaded and keep track of which ones have been loaded
	 */
	private void loadImages()
	{
		// Stop loading if there is nothing to load
		if (mMemberList != null && mMemberList.size() != 0)
		{
			// Clear the list of targeted bitmaps
			if (mBitmapTargetArray != null)
			{
				// Dropping the old targets makes loadImage create a new target for each index.
				for (int i = 0; i < mBitmapTargetArray.size(); i++)
				{
					Picasso.with(mContext).cancelRequest(mBitmapTargetArray.valueAt(i));
				}
				mBitmapTargetArray.clear();
			}

			// Initialize member list of avatars that still need to be loaded
			final int numImagesToLoad = Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size());
			// One flag per displayed avatar, index-aligned with mMemberList, at most
			// MAX_AVATARS_DISPLAYED. isLoaded() is true only once every flag is set.
			mMemberAvatarLoaded = new ArrayList<Boolean>(numImagesToLoad);
			for (int i = 0; i < numImagesToLoad; i++)
			{
				mMemberAvatarLoaded.add(false);
			}

			//
			// Load all avatars into bitmap targets
			//

			for (int i = 0; i < Math.min(MAX_AVATARS_DISPLAYED, mMemberList.size()); ++i)
			{
				loadImage(i);
			}

		}
	}

	/*
	 * Load the avatar for the member at the given index.
	 */
	private void loadImage(int memberIndex)
	{
		FamilyMember member = mMemberList.get(memberIndex);
		BitmapTarget target = mBitmapTargetArray.get(memberIndex);
		// Clears the previous bitmap at this index so draw() falls back to the name circle until
		// the new image arrives.
		mAvatarArray.put(memberIndex, null);

		// A null member or one without an avatar needs no download, so it counts as loaded at once
		// and may complete the whole drawable.
		if (member == null || TextUtils.isEmpty(member.avatar))
		{
			if (mBitmapTargetArray != null)
			{
				mBitmapTargetArray.remove(memberIndex);
			}
			mMemberAvatarLoaded.set(memberIndex, true);
			// Let the listener know that this drawable has been loaded
			if (mOnLoadListener != null && isLoaded())
			{
				mOnLoadListener.onLoadComplete();
			}
			invalidateSelf();
		}
		else
		{
			// Reduce the size of the image appropriately
			int memberCount = 0;
			if (mMemberList != null)
			{
				memberCount = mMemberList.size();
			}
			// One or two members, or the first of three, load at the full avatar size; every other
			// avatar loads at half, e.g. with sAvatarSize 100 a three-member drawable requests
			// 100, 50, 50, and with four or more members even the first requests 50.
			final int sizeFactor = (memberCount == 1 || memberCount == 2 || (memberIndex == 0 && memberCount == 3)) ? 1 : 2;
			final int size = sAvatarSize / sizeFactor;

			// Create a target if none exists for this index
			if (target == null)
			{
				target = new BitmapTarget(memberIndex);
				mBitmapTargetArray.put(memberIndex, target);
			}

			Picasso.with(mContext).load(member.avatar).resize(size, size).centerCrop().into(target);
		}

	}

	private class BitmapTarget implements Target
	{
		private int memberIndex;

		public BitmapTarget(final int memberIndex)
		{
			this.memberIndex = memberIndex;
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from)
		{
			// Success and failure both mark the index as loaded. On failure the bitmap stays null,
			// so draw() shows the coloured initial circle instead.
			mMemberAvatarLoaded.set(memberIndex, true);
			mAvatarArray.put(memberIndex, bitmap);
			if (mOnLoadListener != null && isLoaded())
			{
				mOnLoadListener.onLoadComplete();
			}
			invalidateSelf();
		}

		@Override
		public void onBitmapFailed(final Drawable errorDrawable)
		{
			mMemberAvatarLoaded.set(memberIndex, true);
			mAvatarArray.put(memberIndex, null);
			if (mOnLoadListener != null && isLoaded())
			{
				mOnLoadListener.onLoadComplete();
			}
			invalidateSelf();
		}

		@Override
		public void onPrepareLoad(final Drawable placeHolderDrawable)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha)
	{
		// Not supported
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf)
	{
		mColorFilterPaint = new Paint();
		mColorFilterPaint.setColorFilter(cf);
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity()
	{
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getIntrinsicWidth()
	 */
	@Override
	public int getIntrinsicWidth()
	{
		return sAvatarSize;
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getIntrinsicHeight()
	 */
	@Override
	public int getIntrinsicHeight()
	{
		return sAvatarSize;
	}

	@Override
	public void draw(final Canvas canvas)
	{
		final int memberCount = mMemberList != null ? mMemberList.size() : 0;
		if (memberCount > 0)
		{

			// The layout follows the canvas clip bounds, not getBounds().
			final Rect bounds = canvas.getClipBounds();
			final Resources resources = mContext.getResources();

			final float bounds_width = bounds.width();
			final float bounds_height = bounds.height();
			final float bounds_centerX = (float) bounds.centerX();
			final float bounds_centerY = (float) bounds.centerY();
			final float stroke_width = BatteryUtils.dpToPx(resources, 1.6f);

			final float circle_width = bounds_width * 0.5f;
			final float circle_height = bounds_height * 0.5f;

			// Radius of each small avatar in multi-member layouts, e.g. height 100 gives 100 *
			// 0.57 * 0.5 = 28.5; with a 2 px stroke the offset is 30.5, so the first avatar is
			// centred at (30.5, 30.5).
			final float avatar_width = bounds_height * SMALL_AVATAR_SCALE_FACTOR * 0.5f;

			final float offset = avatar_width + stroke_width;

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.save();
			if (memberCount >= 1)
			{
				Bitmap iconBmp = mAvatarArray.get(0);
				if (memberCount == 1)
				{
					// One member, so we draw one full circle
					if (iconBmp != null)
					{
						drawRoundAvatar(iconBmp, canvas, bounds_centerX, bounds_centerY, circle_height, 0.0f, paint);
					}
					else
					{
						drawNameText(mMemberList.get(0), canvas, bounds_width, bounds_centerX, bounds_centerY, circle_width, 0.0f, mShowInitialForSingleAvatar);
					}
				}
				else
				{
					// Two or more members, so we draw one circle in the upper left corner
					if (iconBmp != null)
					{
						drawRoundAvatar(iconBmp, canvas, offset, offset, avatar_width, stroke_width, paint);
					}
					else
					{
						drawNameText(mMemberList.get(0), canvas, avatar_width * 2.0f, offset, offset, avatar_width, stroke_width, true);
					}	
				}
			}

			if (memberCount >= 2)
			{
				Bitmap iconBmp = mAvatarArray.get(1);
				// Restores the caller's matrix so each avatar's translate starts from the caller's
				// origin rather than stacking on the previous one.
				canvas.restore();
				canvas.save();

				if (memberCount == 2)
				{
					// Two members, so we draw the second in the bottom right
					if (iconBmp != null)
					{
						// The translate plus the centre of offset puts the second avatar at (2 *
						// offset, 2 * offset), e.g. (61, 61) with offset 30.5.
						canvas.translate(offset, offset);
						drawRoundAvatar(iconBmp, canvas, offset, offset, avatar_width, stroke_width, paint);
					}
					else
					{
						FamilyMember secondMember = mMemberList.get(1);
						canvas.translate(offset, offset);
						drawNameText(secondMember, canvas, avatar_width * 2.0f, offset, offset, avatar_width, stroke_width, true);	
					}
				}
				else
				{
					// More than two members, so we draw the second on the right
					if (iconBmp != null)
					{
						// Three-member layout: the second avatar's centre lands at (2 * offset,
						// 1.5 * offset), to the right of and half a step below the first.
						canvas.translate(offset, 0.5f * offset);
						drawRoundAvatar(iconBmp, canvas, offset, offset, avatar_width, stroke_width, paint);
					}
					else
					{
						FamilyMember secondMember = mMemberList.get(1);
						canvas.translate(offset, 0.5f * offset);
						drawNameText(secondMember, canvas, avatar_width * 2.0f, offset, offset, avatar_width, stroke_width, true);
					}
				}

			}

			if (memberCount >= 3)
			{
				Bitmap iconBmp = mAvatarArray.get(2);
				canvas.restore();
				canvas.save();

				if (iconBmp != null)
				{
					// The third avatar sits below the first, at (offset, 2 * offset +
					// stroke_width) when its bitmap is present.
					canvas.translate(0.0f, offset+stroke_width);
					drawRoundAvatar(iconBmp, canvas, offset, offset, avatar_width, stroke_width, paint);
				}
				else
				{
					FamilyMember thirdMember = mMemberList.get(2);
					canvas.translate(0.0f, offset);
					drawNameText(thirdMember, canvas, avatar_width * 2.0f, offset, offset, avatar_width, stroke_width, true);
				}
			}
			
			
			if (mIsSelected) {
				canvas.restore();
				canvas.save();
				
				// The selection overlay is a translucent circle over the whole drawable, with the
				// check mark centred on it.
				canvas.drawCircle(circle_width, circle_height, circle_width, sSelectedPaint);
				
				
				Shader shader = new BitmapShader(sSelectedBitmap, TileMode.CLAMP, TileMode.CLAMP);
				paint.setShader(shader);
				// Integer halving of the bitmap size, e.g. a 25 px check mark is offset by 12.
				canvas.drawBitmap(sSelectedBitmap, circle_width-sSelectedBitmap.getWidth()/2, circle_height-sSelectedBitmap.getHeight()/2, null);
			}
			canvas.restore();
		}
	}

	/*
	 * Draw the bitmap in a circle with an optional white ring around it
	 */	
	private void drawRoundAvatar(Bitmap bmp, Canvas canvas, float centerX, float centerY, float radius, float stroke_width, Paint paint)
	{
		// Draw image in shader paint
		Shader shader = new BitmapShader(bmp, TileMode.CLAMP, TileMode.CLAMP);
		Matrix matrix = new Matrix();

		// Fill the circle with the entire width of the image - perfect for square images
		RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		RectF dst = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		// CENTER keeps the aspect ratio. With a non-square image, the CLAMP shader fills the rest
		// of the circle with repeated edge pixels.
		matrix.setRectToRect(src, dst, ScaleToFit.CENTER);
		shader.setLocalMatrix(matrix);

		paint.setShader(shader);

		// Apply the color filter if there is one
		if (mColorFilterPaint != null)
		{
			// The paint passed in is shared by all avatars in one draw() call, so once a filter is
			// set it stays on that paint.
			paint.setColorFilter(mColorFilterPaint.getColorFilter());
		}

		// Draw white background with stroke for avatar
		if (stroke_width > 0)
		{
			// The white circle is drawn first and one stroke_width larger, so only a ring of that
			// width shows around the image.
			canvas.drawCircle(centerX, centerY, radius + stroke_width, sPaintBg);
		}
		
		// Draw inside shader
		canvas.drawCircle(centerX, centerY, radius, paint);
	}

	/**
	 * Draw a white ring around a solid colored circle, and the name text
	 */
	private void drawNameText(FamilyMember member, Canvas canvas, float avatarSize, float centerX, float centerY, float radius, float stroke_width, boolean centerNameText)
	{
		Paint solidPaint = new Paint();
		
		// Null, stale and disconnected members get the inactive colour; every other member is
		// coloured by position.
		if (member == null || member.getState() == FamilyMember.State.STALE || member.getState() == FamilyMember.State.NOT_CONNECTED)
		{
			solidPaint.setColor(MemberColors.getInactiveColor());
		}
		else
		{
			solidPaint.setColor(MemberColors.getColorForPosition(member.position));
		}
		
		if (mColorFilterPaint != null)
		{
			solidPaint.setColorFilter(mColorFilterPaint.getColorFilter());
		}
		
		// Draw solid colored avatar with white stroke
		canvas.drawCircle(centerX, centerY, radius + stroke_width, sPaintBg);
		canvas.drawCircle(centerX, centerY, radius, solidPaint);
		

		if (member != null && !TextUtils.isEmpty(member.firstName))
		{
			// The text is sized to fit 70% of the avatar width but never below mMinNameTextSize.
			// sNamePaint is shared by all instances, so its size is set again before every use.
			sNamePaint.setTextSize(Math.max(mMinNameTextSize, com.miritec.utils360.TextSizeUtils.getFittingTextSize(member.firstName, avatarSize * 0.7f, mMaxNameTextSize, sNamePaint)));
			String memberName = MemberStatusResolver.getNameText(member, centerNameText, mMinNameTextSize, sNamePaint, avatarSize);
			// Shifts the baseline so the text is vertically centred on centerY; ascent is
			// negative, e.g. ascent -20 and descent 5 put the baseline at centerY + 7.5.
			canvas.drawText(memberName, centerX, centerY - (sNamePaint.descent() + sNamePaint.ascent()) / 2.0f, sNamePaint);
		}

	}

	public Bitmap toBitmap()
	{
		// Renders at the intrinsic size into an ARGB_8888 bitmap, which keeps the transparent
		// corners around the circles.
		Bitmap bitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		return bitmap;
	}

}
