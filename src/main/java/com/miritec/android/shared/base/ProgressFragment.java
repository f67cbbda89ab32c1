/*
 * Shows an indeterminate progress spinner as a frameless dialog. newInstance stores the
 * close-on-touch choice in the fragment arguments. onCreate reads that choice back to pick one of
 * two dialog styles, and onCreateView builds the spinner in code. A listener set through
 * setCancelListener is told when the dialog is cancelled.
 */
package com.miritec.android.shared.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.DensityUtils;

/**
 * DialogFragment showing an indeterminate progress indicator.
 */
public class ProgressFragment extends DialogFragment {

    public static final String CLOSE_ON_TOUCH = "ProgressFragment.CLOSE_ON_TOUCH";

    public interface CancelListener {
        void dialogCancelled();
    }

    public static ProgressFragment newInstance(boolean closeOnTouch) {
        Bundle args = new Bundle();
        args.putBoolean(CLOSE_ON_TOUCH, closeOnTouch);
        ProgressFragment fragment = new ProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private CancelListener mCancelListener;
    private boolean mCloseOnTouchOutside;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, for example when built with the no-argument constructor, the flag
            // is false, which selects GrapeProgressDialog.
            mCloseOnTouchOutside = args.getBoolean(CLOSE_ON_TOUCH, false);
        } else {
            mCloseOnTouchOutside = false;
        }
        if (!mCloseOnTouchOutside) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.GrapeProgressDialog);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.GrapeProgressDialogCloseOnTouchOutside);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        return progressBar;
    }

    public void setCancelListener(CancelListener cancelListener) {
        DensityUtils.checkMainThread();
        mCancelListener = cancelListener;
        // Setting a listener also makes the dialog cancelable, so onCancel can run and reach it.
        setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel fires only on cancellation, not on a plain dismiss, so the listener is not
        // called when progress ends normally.
        if (mCancelListener != null) {
            mCancelListener.dialogCancelled();
        }
    }
}
