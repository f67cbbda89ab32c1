/*
 * A FragmentPagerAdapter that builds a Slide fragment for each position and passes it the picture
 * id through the fragment's arguments.
 */
package com.miritec.android.ui.signin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The intro's pages: slide i shows the picture IntroActivity.slideLayoutIds[i].
 */
class SlidePagerAdapter extends FragmentPagerAdapter {
    private final int count;

    SlidePagerAdapter(IntroActivity activity, FragmentManager fragmentManager, int count) {
        super(fragmentManager);
        // count is passed in, not read from slideLayoutIds, so it must not exceed that array's
        // length, or getItem throws.
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        Slide slide = new Slide();
        Bundle args = new Bundle();
        // The id is kept in the arguments rather than in a field, so a Slide recreated by the
        // FragmentManager still knows its picture.
        args.putInt("picture", IntroActivity.slideLayoutIds[position]);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public int getCount() {
        return count;
    }

    /** One page: its picture, filling the page. */
    public static class Slide extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Slide is static with a no-argument constructor, which the framework needs to
            // recreate it. Its view is a single ImageView, and CENTER_CROP scales the picture to
            // fill the page and crops the overflow.
            ImageView picture = new ImageView(inflater.getContext());
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setImageResource(getArguments().getInt("picture"));
            return picture;
        }
    }
}
