/*
 * Dialog preference whose list row is a single inflated TextView showing the title, and whose
 * context is wrapped in a dialog theme that is built on first request and then reused.
 */
package com.miritec.android.settings.ui;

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

public class BaseDialogPreference extends android.preference.DialogPreference {
    private static final String LOG_TAG = "BaseDialogPreference";

    public Context mContext;

    private Context wrappedContext;

    public BaseDialogPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    public View getView(View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; onBindView then binds the preference's data onto this same
        // view.
        TextView summaryView = (TextView)inflater.inflate(R.layout.pref_textview, parent, false);
        summaryView.setText(getTitle());
        onBindView(summaryView);
        return summaryView;
    }

    @Override
    public Context getContext() {
        if (wrappedContext != null) {
            return wrappedContext;
        }
        // Below API 11 the app's PopupDialogTheme is used, otherwise the platform Holo light
        // dialog theme; the wrapper is cached in wrappedContext.
        int theme = Build.VERSION.SDK_INT < 11 ? R.style.PopupDialogTheme : android.R.style.Theme_Holo_Light_Dialog;
        wrappedContext = new ContextThemeWrapper(super.getContext(), theme);
        return wrappedContext;
    }
}
