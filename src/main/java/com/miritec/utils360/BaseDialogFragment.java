/*
 * Gives the app's dialog fragments a shared shape. Subclasses supply a category and an id, and the
 * id doubles as the fragment tag when the dialog is shown over an activity. An optional layout is
 * inflated in place of the default view. A single dismiss listener is called once the fragment has
 * handled its own dismissal.
 */
package com.miritec.utils360;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.dialog.DialogDismissListener;

/**
 * Base of the app's dialogs: each names its category and an id that tells it apart, and may name
 * the layout it shows. A listener may be told when the dialog is dismissed.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private DialogDismissListener dismissListener;

    public void setOnDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The super call comes first, so the listener runs after DialogFragment's own dismiss
        // handling.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDialogDismissed(this);
        }
    }

    public abstract Analytics.Category getCategory();

    public abstract String getDialogId();

    /** Shows the dialog over the activity, tagged with its id. */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getDialogId());
    }

    /** The layout the dialog shows; 0 when the dialog makes its own view. */
    protected int getContentViewResourceId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getContentViewResourceId();
        // A layout of 0 falls back to DialogFragment's own view; otherwise the layout is inflated
        // without being attached, since the framework adds the returned view itself.
        return layout == 0 ? super.onCreateView(inflater, container, savedInstanceState) : inflater.inflate(layout, container, false);
    }
}
