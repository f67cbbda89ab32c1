/*
 * Shows a person either as up to two uppercase initials on a coloured circle or as a circular
 * bitmap, using two children of an inflated layout. The setters store the text or the drawable.
 * showCorrectView then makes the image visible whenever a rounded bitmap is set, and the initials
 * otherwise.
 */
package com.miritec.android.ui.views;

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

    private TextView mInitialView;
    private ImageView mRoundImageView;
    private String mInitials;
    /**
     * Palette that setInitials picks from by index; an out-of-range index picks a random entry.
     */
    private static final int[] sNameBackgroundColors = {
            Color.parseColor("#FFAD70"),
            Color.parseColor("#FF7670"),
            Color.parseColor("#B970FF"),
            Color.parseColor("#FF9470"),
            Color.parseColor("#7B70FF")
    };
    private RoundedBitmapDrawable mRoundedBitmap;


    public SimpleRoundInitialedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRoundInitialedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflation must come first, because the two children looked up next come from that
        // layout.
        initView();

        mRoundImageView = (ImageView)this.findViewById(R.id.round_image);
        mInitialView = (TextView)this.findViewById(R.id.initial_text);
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.simple_round_initial_view, this, true);
    }

    /**
     * Mutating the background first confines the colour change to this view even when its
     * background state is shared with other views; the background must be a GradientDrawable.
     */
    private void setCircleColor(int index) {
        ((GradientDrawable)mInitialView.getBackground().mutate()).setColor(sNameBackgroundColors[index]);
    }

    private void setRandomCircleColor() {
        setCircleColor(new Random().nextInt(sNameBackgroundColors.length));
    }

    private void showCorrectView() {
        if (mRoundedBitmap == null) {
            mInitialView.setVisibility(VISIBLE);
            mRoundImageView.setVisibility(INVISIBLE);
        } else {
            mInitialView.setVisibility(INVISIBLE);
            mRoundImageView.setVisibility(VISIBLE);
        }
    }

    public void setInitials(String initials, int colorIndex) {
        // Initials must not be null; longer strings are cut to two characters, e.g. "ann" becomes
        // "AN".
        if (initials.length() > 2)
            initials = initials.substring(0, 2);

        mInitials = initials.toUpperCase();
        mInitialView.setText(mInitials);
        // Valid indexes are 0 to 4; e.g. -1 or 5 falls back to a random colour, which can differ
        // on each call.
        if (colorIndex > -1 && colorIndex < sNameBackgroundColors.length) {
            setCircleColor(colorIndex);
        } else {
            setRandomCircleColor();
        }

        showCorrectView();
    }

    public void setRoundBitmapDrawable(RoundedBitmapDrawable roundedBitmapDrawable) {
        mRoundedBitmap = roundedBitmapDrawable;
        // Null clears the image, so the initials show again.
        if (mRoundedBitmap != null)
            mRoundedBitmap.setCircular(true);
        mRoundImageView.setImageDrawable(mRoundedBitmap);

        showCorrectView();
    }

    public void setRoundImage(Bitmap avatar) {
        setRoundBitmapDrawable(avatar == null ? null
                : RoundedBitmapDrawableFactory.create(this.getResources(), avatar));
    }
}
