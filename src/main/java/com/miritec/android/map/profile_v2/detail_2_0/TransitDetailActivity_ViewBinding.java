package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.belroria.android.c.R;

public class TransitDetailActivity_ViewBinding<T extends TransitDetailActivity> implements Unbinder {
    protected T target;

    public TransitDetailActivity_ViewBinding(T target, View source) {
        this.target = target;

        // The three layout fields are filled from the source view by id, so a changed id in the
        // layout must be changed here as well.
        target.scrollView = b_2.a(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.mainContentLayout = b_2.a(source, R.id.main_content_layout, "field 'mainContentLayout'", LinearLayout.class);
        target.rootLayout = b_2.a(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    }
}
