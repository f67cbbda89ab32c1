/*
 * Built from XML through its (Context, AttributeSet) constructor; its BottomBar child is bound
 * only after inflation finishes.
 */
package com.miritec.koko.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miritec.koko.R;
import com.roughike.bottombar.BottomBar;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The tab bar at the bottom of the newer app shell, bound once the layout is inflated.
 */
public class TabBarView extends FrameLayout {
    @BindView(R.id.tab_bar) BottomBar tabBar;

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation ends, so tabBar stays null until this bind runs.
        ButterKnife.bind(this);
    }
}
