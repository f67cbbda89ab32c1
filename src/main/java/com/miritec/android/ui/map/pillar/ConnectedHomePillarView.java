package com.miritec.android.ui.map.pillar;

import android.support.v7.app.AppCompatActivity;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.map.pillar.PillarView;

public class ConnectedHomePillarView extends PillarView {

    final AppCompatActivity mActivity;

    public ConnectedHomePillarView(final AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_connected_home_view;
    }

    @Override
    public boolean shouldShow() {
        return Features.isEnabledForActiveCircle(mActivity, "adt");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The click listener is attached on every attach rather than in the constructor.
        setOnClickListener(new ConnectedHomePillarView$1(this));
    }

    @Override
    public int getViewType() {
        // Unique view type that PillarAdapter matches against.
        return 6;
    }

    public static ConnectedHomePillarView newInstance(final AppCompatActivity activity) {
        return new ConnectedHomePillarView(activity);
    }
}
