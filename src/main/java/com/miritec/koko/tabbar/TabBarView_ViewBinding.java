/*
 * Generated ButterKnife binding that fills TabBarView's tabBar with the BottomBar at tab_bar and
 * clears it on unbind.
 */
package com.miritec.koko.tabbar;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miritec.koko.R;
import com.roughike.bottombar.BottomBar;

public class TabBarView_ViewBinding<T extends TabBarView> implements Unbinder {
    protected T target;

    public TabBarView_ViewBinding(T target, View view) {
        this.target = target;
        target.tabBar = Utils.findRequiredViewAsType(view, R.id.tab_bar, "field 'tabBar'", BottomBar.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tabBar = null;

        this.target = null;
    }
}
