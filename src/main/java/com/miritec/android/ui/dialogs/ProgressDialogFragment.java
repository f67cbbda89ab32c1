/*
 * Wraps an indeterminate ProgressDialog showing the loading text in a support DialogFragment;
 * newInstance sets whether the user can cancel it, and the overridden dismiss accepts calls made
 * after state is saved.
 */
package com.miritec.android.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belroria.android.c.R;

/**
 * A "Loading…" dialog over the screen while work is done.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static ProgressDialogFragment newInstance(boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        return dialog;
    }

    /** Dismisses the dialog when it is shown; nothing otherwise. */
    @Override
    public void dismiss() {
        // Without a fragment manager the fragment is not added, so there is nothing to dismiss;
        // allowing state loss lets a dismiss after onSaveInstanceState go through.
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
