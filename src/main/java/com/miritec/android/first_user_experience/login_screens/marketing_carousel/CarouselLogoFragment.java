/*
 * Shows one layout resource passed in through the fragment's arguments, so the framework can
 * recreate the page with the same layout.
 */
package com.miritec.android.first_user_experience.login_screens.marketing_carousel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the intro: the layout it is created with.
 */
public class CarouselLogoFragment extends Fragment {
    private static final String ARG_LAYOUT = "ARG_LAYOUT";

    /**
     * Create pages through this method, because onCreateView reads the layout from the arguments
     * and has none otherwise.
     */
    public static CarouselLogoFragment newInstance(int layoutRes) {
        CarouselLogoFragment fragment = new CarouselLogoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the view itself.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
