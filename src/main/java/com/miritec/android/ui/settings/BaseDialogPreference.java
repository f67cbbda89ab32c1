/*
 * Dialog preference whose dialog uses a lazily built, cached themed context, and whose row is a
 * single TextView showing the title.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.android.c.R;

public class BaseDialogPreference extends DialogPreference {
    private static final String LOG_TAG = "BaseDialogPreference";
    public Context mContext;
    /**
     * Built on the first getContext call and returned as is afterwards.
     */
    private Context wrappedContext;

    public BaseDialogPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mContext = context;
    }

    @Override
    public Context getContext() {
        if (this.wrappedContext != null) {
            return this.wrappedContext;
        }
        int theme;
        // Below API 11 the app's PopupDialogTheme is used, otherwise Theme_Holo_Light_Dialog.
        if (Build.VERSION.SDK_INT < 11) {
            theme = R.style.PopupDialogTheme;
        } else {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }
        this.wrappedContext = new ContextThemeWrapper(super.getContext(), theme);
        return this.wrappedContext;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        // "layout_inflater" is Context.LAYOUT_INFLATER_SERVICE. Inflating through mContext rather
        // than the themed context keeps the row in the screen's own theme. convertView is ignored,
        // so a new row is inflated on every call.
        TextView listItem = (TextView) ((LayoutInflater) this.mContext.getSystemService("layout_inflater")).inflate(R.layout.pref_textview, parent, false);
        listItem.setText(getTitle());
        // onBindView lets the base class bind its standard fields into the new row.
        onBindView(listItem);
        return listItem;
    }
}
