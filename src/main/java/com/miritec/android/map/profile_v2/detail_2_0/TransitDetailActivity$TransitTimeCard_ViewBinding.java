/*
 * Binds the four start and end text views of a TransitTimeCard holder by id from a root view.
 * unbind nulls those same four fields before dropping the target, and a second unbind throws.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class TransitDetailActivity$TransitTimeCard_ViewBinding<T extends TransitDetailActivity.TransitTimeCard> implements Unbinder {
    protected T target;

    public TransitDetailActivity$TransitTimeCard_ViewBinding(T target, View source) {
        this.target = target;
        target.startTimeText = Utils.findRequiredViewAsType(source, R.id.start_time_tv, "field 'startTimeText'", TextView.class);
        target.startAddresText = Utils.findRequiredViewAsType(source, R.id.start_address_tv, "field 'startAddresText'", TextView.class);
        target.endTimeText = Utils.findRequiredViewAsType(source, R.id.end_time_tv, "field 'endTimeText'", TextView.class);
        target.endAddresText = Utils.findRequiredViewAsType(source, R.id.end_address_tv, "field 'endAddresText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.startTimeText = null;
        target.startAddresText = null;
        target.endTimeText = null;
        target.endAddresText = null;
        // Clearing the target last marks the binding as spent, which is what the null check above
        // relies on.
        this.target = null;
    }
}
