/*
 * Binds the holder's summaryText field to the TextView with id view_summary_tv under the source
 * view; the lookup throws if that view is missing or is another type. unbind clears the field and
 * the stored target, and a second unbind throws IllegalStateException.
 */
package com.miritec.android.map.profile_v2;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class ProfileV2Adapter$DriveReportViewHolder_ViewBinding<T extends ProfileV2Adapter.DriveReportViewHolder> implements Unbinder {
    protected T target;

    public ProfileV2Adapter$DriveReportViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.summaryText = Utils.findRequiredViewAsType(source, R.id.view_summary_tv, "field 'summaryText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.summaryText = null;
        this.target = null;
    }
}
