/*
 * Fills each of the activity's nine view fields by id from the source view, using
 * findRequiredViewAsType, which throws when an id is absent or its view has another type.
 * ButterKnife.bind in the activity's onCreate runs this before any setup code reads the fields, so
 * a layout lacking one of the views fails at bind time rather than at first use. unbind nulls
 * every field and then the stored target, which makes a second unbind call throw
 * IllegalStateException.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;
import com.miritec.android.shared.views.StatusAvatarView;

public class DriveReportActivity_ViewBinding<T extends DriveReportActivity> implements Unbinder {
    protected T target;

    public DriveReportActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
        target.avatarImageView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'avatarImageView'", StatusAvatarView.class);
        target.weekSelectorLayout = Utils.findRequiredViewAsType(source, R.id.week_selector_layout, "field 'weekSelectorLayout'", RelativeLayout.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.report_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.actionBarDpIconImage = Utils.findRequiredViewAsType(source, R.id.top_dp_icon_iv, "field 'actionBarDpIconImage'", ImageView.class);
        target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
        target.noDrivesLayout = Utils.findRequiredViewAsType(source, R.id.no_drive_layout, "field 'noDrivesLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a repeated call fails here instead of passing
        // unnoticed.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.appBarLayout = null;
        target.toolbar = null;
        target.collapsingToolbarLayout = null;
        target.avatarImageView = null;
        target.weekSelectorLayout = null;
        target.recyclerView = null;
        target.actionBarDpIconImage = null;
        target.coordinatorLayout = null;
        target.noDrivesLayout = null;
        // Cleared last so that the null check above can detect any later call.
        this.target = null;
    }
}
