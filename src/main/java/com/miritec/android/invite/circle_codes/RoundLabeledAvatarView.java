/*
 * Compound view that inflates a layout holding a name label and an avatar image, then shows a
 * family member's first name and photo. setMember fills both; the photo is loaded with Picasso,
 * shows a placeholder while loading or on failure, and on success is swapped for a circular
 * drawable built from the loaded bitmap.
 */
package com.miritec.android.invite.circle_codes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.utils360.checks.Preconditions;

public class RoundLabeledAvatarView extends LinearLayout
{
    private Handler handler = new Handler(getContext().getMainLooper());
    private TextView nameText;
    private ImageView avatarImage;

    public RoundLabeledAvatarView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
        // Inflation has to come before the findViewById calls, because those search the children
        // that inflation attaches to this view.
        inflateLayout();

        this.nameText = (TextView)findViewById(R.id.name_text);
        this.avatarImage = (ImageView)findViewById(R.id.avatar_image);
    }

    public RoundLabeledAvatarView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }



    private void inflateLayout()
    {
        LayoutInflater inflater = (LayoutInflater)this.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.round_labeled_avatar_view, this, true);
    }

    public void setMember(FamilyMember member)
    {
        // Both views come from the constructor lookups; these checks fail fast if the inflated
        // layout lacks either id.
        Preconditions.checkNotNull(this.nameText);
        Preconditions.checkNotNull(this.avatarImage);

        this.nameText.setText(member.firstName);
        setAvatar(member.avatar);
    }

    private void setAvatar(String url)
    {
        // With a null or empty url no load starts, so the image keeps whatever it already showed.
        if(!TextUtils.isEmpty(url))
        {
            Picasso imageLoader = Picasso.with(this.getContext());
            imageLoader.load(url)
                    .placeholder(R.drawable.nophoto)
                    .error(R.drawable.nophoto)
                    .into(this.avatarImage, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            // use the loaded bitmap to make a circular drawable
                            Bitmap tempBitmap = ((BitmapDrawable) RoundLabeledAvatarView.this.avatarImage.getDrawable())
                                    .getBitmap();
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory
                                    .create(getResources(), tempBitmap);

                            roundedBitmapDrawable.setCircular(true);
                            RoundLabeledAvatarView.this.avatarImage.setImageDrawable(roundedBitmapDrawable);
                        }

                        @Override
                        public void onError()
                        {
                        }
                    });
        }
    }
}
