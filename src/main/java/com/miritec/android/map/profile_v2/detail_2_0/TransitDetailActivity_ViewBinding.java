/*
 * Looks up the activity's scroll view, main content LinearLayout and root RelativeLayout by id
 * under the source view and assigns them to its fields. Each lookup fails if the view is missing
 * or has another type. unbind nulls the three fields and the target reference, and calling it
 * again throws IllegalStateException.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class TransitDetailActivity_ViewBinding<T extends TransitDetailActivity> implements Unbinder {
    protected T target;

    public TransitDetailActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.mainContentLayout = Utils.findRequiredViewAsType(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.scrollView = null;
        target.mainContentLayout = null;
        target.rootLayout = null;
        this.target = null;
    }
}
