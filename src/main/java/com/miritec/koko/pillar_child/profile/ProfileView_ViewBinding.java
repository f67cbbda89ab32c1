/*
 * Generated ButterKnife binding that sets ProfileView's recyclerView from profile_recycler_view,
 * failing if the view is absent or not a RecyclerView, and clears it on unbind.
 */
package com.miritec.koko.pillar_child.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class ProfileView_ViewBinding<T extends ProfileView> implements Unbinder {
    protected T target;

    public ProfileView_ViewBinding(T target, View view) {
        this.target = target;
        target.recyclerView = Utils.findRequiredViewAsType(view, R.id.profile_recycler_view, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.recyclerView = null;

        this.target = null;
    }
}
