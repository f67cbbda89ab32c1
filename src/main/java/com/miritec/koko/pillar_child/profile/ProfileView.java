/*
 * A FrameLayout made from XML that binds its RecyclerView with ButterKnife once its children are
 * inflated.
 */
package com.miritec.koko.pillar_child.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miritec.koko.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * A member's profile: a list of the member's cards, bound once the layout is inflated.
 */
public class ProfileView extends FrameLayout {
    @BindView(R.id.profile_recycler_view) RecyclerView recyclerView;

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children inflated from XML do not exist yet in the constructor, so binding waits until
        // here; recyclerView is null before this runs.
        ButterKnife.bind(this);
    }
}
