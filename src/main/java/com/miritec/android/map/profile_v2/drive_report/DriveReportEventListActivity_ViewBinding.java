/*
 * Connects DriveReportEventListActivity's annotated fields to the six views in its layout and
 * clears them again. The constructor looks up each view by id under the given root view and
 * assigns it to the matching field on the target. unbind nulls those fields and drops the target,
 * so a second call throws.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.support.annotation.CallSuper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;
import com.miritec.android.shared.views.StatusAvatarView;

public class DriveReportEventListActivity_ViewBinding<T extends DriveReportEventListActivity> implements Unbinder {
    protected T target;

    public DriveReportEventListActivity_ViewBinding(T target, View view) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has a different type,
        // and the error message names the field given here.
        target.collapsingToolbar = Utils.findRequiredViewAsType(view, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
        target.appBarLayout = Utils.findRequiredViewAsType(view, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
        target.avatarImageView = Utils.findRequiredViewAsType(view, R.id.avatar_view, "field 'avatarImageView'", StatusAvatarView.class);
        target.recyclerView = Utils.findRequiredViewAsType(view, R.id.event_list_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.actionBarInfoImage = Utils.findRequiredViewAsType(view, R.id.top_info_icon_iv, "field 'actionBarInfoImage'", ImageView.class);
        target.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // The target is cleared at the end of the first unbind, so a second call fails here
        // instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.collapsingToolbar = null;
        target.appBarLayout = null;
        target.avatarImageView = null;
        target.recyclerView = null;
        target.actionBarInfoImage = null;
        target.toolbar = null;

        this.target = null;
    }
}
