/*
 * Butter Knife binding that fills DebugProfileTabView.buttonSwitch from the source view on
 * construction and clears it on unbind. Because target is nulled, a second unbind throws
 * IllegalStateException.
 */
package com.miritec.android.koko.tab.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class DebugProfileTabView_ViewBinding<T extends DebugProfileTabView> implements Unbinder {
    protected T target;

    public DebugProfileTabView_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when button_switch is missing from the layout or is not a
        // TextView.
        target.buttonSwitch = Utils.findRequiredViewAsType(source, R.id.button_switch, "field 'buttonSwitch'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.buttonSwitch = null;

        this.target = null;
    }
}
