/*
 * Fills the text field and both image fields of a DriveTypeView by id from the row view, where
 * each lookup requires the view to exist with the expected type. unbind nulls those fields and
 * then the stored target, so calling unbind a second time throws IllegalStateException instead of
 * doing nothing.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class DriveTypeAdapter$DriveTypeView_ViewBinding<T extends DriveTypeAdapter.DriveTypeView> implements Unbinder {
    protected T target;

    public DriveTypeAdapter$DriveTypeView_ViewBinding(T target, View source) {
        this.target = target;

        target.typeName = Utils.findRequiredViewAsType(source, R.id.drive_type_tv, "field 'typeName'", TextView.class);
        target.typeIcon = Utils.findRequiredViewAsType(source, R.id.drive_type_iv, "field 'typeIcon'", ImageView.class);
        target.selectedIcon = Utils.findRequiredViewAsType(source, R.id.selection_iv, "field 'selectedIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.typeName = null;
        target.typeIcon = null;
        target.selectedIcon = null;
        this.target = null;
    }
}
