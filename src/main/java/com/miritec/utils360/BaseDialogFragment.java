package com.miritec.utils360;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.dialog.DialogDismissListener;

/**
 * Base of the app's dialogs: each names its category and an id that tells it apart. A listener
 * may be told when the dialog is dismissed.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private DialogDismissListener dismissListener;

    public void setOnDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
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
}
