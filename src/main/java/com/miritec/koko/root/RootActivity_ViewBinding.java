/*
 * Generated ButterKnife binding that fills RootActivity's toolbar and controller container from
 * the layout, failing if either id is missing or has the wrong type, and nulls both on unbind.
 */
package com.miritec.koko.root;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class RootActivity_ViewBinding<T extends RootActivity> implements Unbinder {
    protected T target;

    public RootActivity_ViewBinding(T target, View view) {
        this.target = target;
        target.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.container = Utils.findRequiredViewAsType(view, R.id.controller_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.toolbar = null;
        target.container = null;
        this.target = null;
    }
}
