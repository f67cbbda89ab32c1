/*
 * Shows a person either as a circular photo or, when no photo is set, as up to two upper-case
 * initials on a coloured circle. The constructor inflates the child layout into this
 * RelativeLayout and looks up its image and text views. The image setters and setInitials each
 * update their own child and then call showCorrectView. That method makes one of the two children
 * visible, based only on whether a rounded bitmap is set.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroria.android.c.R;

import java.util.Random;

public class SimpleRoundInitialedImageView extends RelativeLayout {

    /**
     * Palette for the initials circle; setInitials accepts indices 0 to 4 into it.
     */
    private static final int[] sNameBackgroundColors = new int[] {
            Color.parseColor("#FFAD70"),
            Color.parseColor("#FF7670"),
            Color.parseColor("#B970FF"),
            Color.parseColor("#FF9470"),
            Color.parseColor("#7B70FF")
    };

    private RoundedBitmapDrawable mRoundedBitmap;
    private ImageView mRoundImageView;
    private TextView mInitialView;
    private String mInitials;

    public SimpleRoundInitialedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRoundInitialedImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView();

        mRoundImageView = (ImageView) findViewById(R.id.round_image);
        mInitialView = (TextView) findViewById(R.id.initial_text);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.simple_round_initial_view, this, true);
    }

    public void setRoundImage(Bitmap image) {
        // A null image clears the photo, which switches the view back to the initials.
        RoundedBitmapDrawable roundedBitmap = (image!=null)? RoundedBitmapDrawableFactory.create(getResources(), image) : null;
        setRoundBitmapDrawable(roundedBitmap);
    }

    public void setRoundBitmapDrawable(RoundedBitmapDrawable bitmap) {
        mRoundedBitmap = bitmap;

        if (mRoundedBitmap!=null) {
            mRoundedBitmap.setCircular(true);
        }
        mRoundImageView.setImageDrawable(mRoundedBitmap);
        showCorrectView();
    }

    public void setInitials(String initials, int backgrounColorIndex) {
        // initials must be non-null; longer strings are cut to two characters, so "abc" becomes
        // "AB".
        if (initials.length() > 2) {
            initials = initials.substring(0, 2);
        }

        mInitials = initials.toUpperCase();
        mInitialView.setText(mInitials);

        // An index outside 0..4, such as -1, picks a random colour, which can differ on every
        // call.
        if (backgrounColorIndex > -1 && backgrounColorIndex < sNameBackgroundColors.length) {
            setCircleColor(backgrounColorIndex);
        } else {
            setRandomCircleColor();
        }
        showCorrectView();
    }

    private void setRandomCircleColor() {
        int colorToUse = new Random().nextInt(sNameBackgroundColors.length);
        setCircleColor(colorToUse);
    }

    private void setCircleColor(int colorIndex) {
        // mutate() gives this view its own copy of the background, so the colour change does not
        // reach other views that share the same drawable resource.
        GradientDrawable background = (GradientDrawable) mInitialView.getBackground().mutate();
        background.setColor(sNameBackgroundColors[colorIndex]);
    }

    private void showCorrectView() {
        if (mRoundedBitmap == null) {
            mInitialView.setVisibility(VISIBLE);
            // INVISIBLE rather than GONE keeps both children laid out, so swapping between them
            // does not change the layout.
            mRoundImageView.setVisibility(INVISIBLE);
        } else {
            mInitialView.setVisibility(INVISIBLE);
            mRoundImageView.setVisibility(VISIBLE);
        }
    }

}
