/*
 * Shows an avatar inside a circle by clearing everything outside the circle after the image is
 * drawn, optionally drawing a corner drawable on top. setAvatar cancels any pending Picasso
 * request and contact lookup first. It then either loads a remote URL through Picasso, or shows
 * the placeholder and loads a contact photo for a lookup key on a background task. Both loads are
 * sized to the current height, so they start only after layout. The path and clear paint are
 * static and shared by all instances.
 */
package com.miritec.android.shared.views;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.miritec.android.res.ViewStyleables;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

/**
 * This class is for displaying avatars with a transparent circular frame. It's useful for contacts pics, or family member's pics
 * where you have a round image in a square rectangle. This will add a transparent circle around the image so you have simply set
 * any drawable as a view's inner drawable instead of having to start off with a square png of the image with the same transparency around
 * the edges.
 */
public class ContactAvatarView extends ImageView {
	private static final String TAG = "ContactAvatarView";

	private Context mContext;

	private String mUrl;
	private LoadContactPictureTask mLoadTask;
	/**
	 * Created once and shared by every instance; onDraw resets the path before each use.
	 */
	private static Path sCirclePath;
	private static Paint sClearPaint;

    private Drawable mCornerDrawable;

    public ContactAvatarView(Context context) {
		super(context);
		init(context);
	}

    public ContactAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        // Attribute index 0 of the styleable is read as the corner drawable.
        TypedArray a = mContext.obtainStyledAttributes(attrs, ViewStyleables.Styleable.ContactAvatarView, 0, 0);
        try {
            Drawable cornerDrawable = a.getDrawable(0);
            if (cornerDrawable != null) {
                setCornerImageDrawable(cornerDrawable);
            }
        } finally {
            a.recycle();
        }
    }
	
	@SuppressLint("NewApi")
	private void init(Context context) {
		mContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Renders the view into a software layer, in which the CLEAR-mode paint used by onDraw
			// erases this view's own pixels.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		initStatic(context.getResources());
	}
	
	private static void initStatic(Resources resources) {
		if (sCirclePath == null) {
			sCirclePath = new Path();
		}
		if  (sClearPaint == null) {
			sClearPaint = new Paint();
			sClearPaint.setAntiAlias(true);
			sClearPaint.setStyle(Paint.Style.FILL);

			// From Honeycomb on, CLEAR mode erases the area outside the circle to transparent; on
			// older versions, SRC mode paints that area white instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				sClearPaint.setColor(Color.BLACK);
				sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			} else {
                sClearPaint.setColor(Color.WHITE);
                sClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			}
		}
	}

    public void setCornerImageDrawable(Drawable drawable) {
        mCornerDrawable = drawable;
    }

	public void setAvatar(String pictureUrl, String lookupId, Drawable placeholderDrawable) {
		Logger.d(TAG, "setAvatar: " + pictureUrl + " lookupId: " + lookupId);
		// Cancelling first stops an earlier request from overwriting the new avatar if it finishes
		// late; a cancelled AsyncTask skips onPostExecute, so its bitmap is never applied.
		Picasso.with(mContext).cancelRequest(this);
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
			mLoadTask = null;
		}
		// With no URL, the placeholder is shown if given, and with a lookup key the contact photo
		// is loaded in the background; with neither, the current image is left as it is.
		if (TextUtils.isEmpty(pictureUrl)) {
			if (placeholderDrawable != null) {
				setImageDrawable(placeholderDrawable);
			}
			if (!TextUtils.isEmpty(lookupId)) {
				// load the picture from the contact's phone's content provider
				int size = this.getHeight();
				if(size > 0)
					(mLoadTask = new LoadContactPictureTask(mContext, lookupId, size)).execute();
				else
					Logger.w(TAG, "Unable to start loading avatar, looks like the height is not set for the View!");
			}
		}
		else {
			mUrl = pictureUrl;
			int size = this.getHeight();
			if(size > 0) {
				// Picasso loads into a square the size of the height, centre-crops, and shows the
				// placeholder until the image arrives.
				Picasso.with(mContext).load(mUrl)
						.placeholder(placeholderDrawable)
						.resize(size, size)
						.centerCrop()
						.into(this);
			}
			else {
				Logger.w(TAG, "Unable to request loading of avatar, looks like the height is not set for the View!");
			}
		}
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Redraw the path
        int halfWidth = this.getWidth() / 2;
        int halfHeight = this.getHeight() / 2;
        int radius = Math.min(halfWidth, halfHeight);
        sCirclePath.reset();
        sCirclePath.addCircle(halfWidth, radius, radius, Path.Direction.CCW);
        // This will create a path that is the opposite of the drawn circle.
        sCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        // Drawn after super.onDraw, so the clearing applies to the image already painted.
        canvas.drawPath(sCirclePath, sClearPaint);

        // Draw the corner drawable on top of the clear path circle
        if (mCornerDrawable != null) {
            // The corner drawable is right-aligned at its intrinsic size and pushed down by a
            // quarter of its height; for example, a 40×40 drawable in a 100-wide view gets bounds
            // (60, 10, 100, 50).
            int right = getWidth();
            int cornerWidth = mCornerDrawable.getIntrinsicWidth();
            int cornerHeight = mCornerDrawable.getIntrinsicHeight();
            int left = right - cornerWidth;
            int top = cornerHeight/4;
            int bottom = top + cornerHeight;
            right = left + cornerWidth;
            mCornerDrawable.setBounds(left, top, right, bottom);
            mCornerDrawable.draw(canvas);
        }
	}

    /**
     * Resolves a contact lookup key off the main thread and loads that contact's photo as a square
     * bitmap of the requested size.
     */
    private final class LoadContactPictureTask extends AsyncTask<Void, Void, Bitmap> {
        private final String aLookupKey;
        private final int aSize;

        public LoadContactPictureTask(Context context, String photoUri, int size) {
            super();
            aLookupKey = photoUri;
            aSize = size;
        }

        @Override
        protected final Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            bitmap = getPicture();
            return bitmap;
        }

        private Bitmap getPicture() {
            ContentResolver cr = mContext.getContentResolver();
            Bitmap bitmap = null;

            if (!TextUtils.isEmpty(aLookupKey)) {
                // lookupContact turns the key into a contact URI and returns null when no contact
                // matches, in which case the result stays null.
                Uri uri = ContactsContract.Contacts.lookupContact(cr, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, aLookupKey));
                if(uri != null) {
                    try {
                        // Picasso's blocking get is used because doInBackground runs off the main
                        // thread; read failures are logged and yield null.
                        bitmap = Picasso.with(mContext).load(uri)
                                .resize(aSize, aSize)
                                .centerCrop()
                                .get();
                    } catch (IOException e) {
                        Logger.w(TAG, "Exception in loading image from file: " + e.toString());
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected final void onPostExecute(Bitmap result) {
            // A null result leaves the placeholder or previous image in place.
            if (result != null) {
                ContactAvatarView.this.setImageBitmap(result);
            }
        }
    }
}
