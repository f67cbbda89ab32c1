package com.miritec.android.map.profile_v2;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.belroria.android.c.R;

public class ProfileV2Adapter$DriveReportViewHolder_ViewBinding<T extends ProfileV2Adapter.DriveReportViewHolder> implements Unbinder {
    protected T target;

    public ProfileV2Adapter$DriveReportViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // summaryText is assigned from the view with id view_summary_tv; renaming that id or the
        // field means changing this line too.
        target.summaryText = b_2.a(source, R.id.view_summary_tv, "field 'summaryText'", TextView.class);
    }
}
