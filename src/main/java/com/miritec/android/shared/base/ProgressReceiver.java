/*
 * Shows progress on a button, a dialog or a progress bar, and ends it when any result arrives.
 * Each constructor starts one kind of progress and keeps only a weak reference to its view, so the
 * receiver does not keep the view alive. onReceiveResult ignores the code and data and calls
 * finished.
 */
package com.miritec.android.shared.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.belroria.android.c.R;

import java.lang.ref.WeakReference;

/**
 * ResultReceiver that shows progress on a button, dialog or progress bar and
 * ends it when a result is received.
 */
public class ProgressReceiver extends ResultReceiver {
    private WeakReference<ProgressDialog> mProgressDialog;
    private WeakReference<ProgressBar> mProgressBar;
    private WeakReference<CompoundButton> mCompoundButton;

    public ProgressReceiver(CompoundButton view) {
        // new Handler() binds to the constructing thread's Looper, so results are delivered on
        // that thread.
        super(new Handler());
        view.setClickable(false);
        mCompoundButton = new WeakReference<CompoundButton>(view);
    }

    public ProgressReceiver(Context context, String message, boolean cancelable) {
        super(new Handler());
        ProgressDialog mProgressDialog = createProgressDialog(context,
                message, cancelable);
        mProgressDialog.show();
        this.mProgressDialog = new WeakReference<>(mProgressDialog);
    }

    public ProgressReceiver(ProgressBar progressBar) {
        super(new Handler());
        progressBar.setVisibility(View.VISIBLE);
        mProgressBar = new WeakReference<>(progressBar);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        finished();
    }

    protected void finished() {
        CompoundButton button = mCompoundButton != null ? mCompoundButton.get() : null;
        ProgressDialog dialog = mProgressDialog != null ? mProgressDialog.get() : null;
        ProgressBar progressBar = mProgressBar != null ? mProgressBar.get() : null;
        // Each constructor sets only one reference. A view that has already been collected is
        // skipped, and if none remain nothing happens.
        if (button != null) {
            button.setClickable(true);
        } else if (dialog != null) {
            dialog.dismiss();
        } else if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private ProgressDialog createProgressDialog(Context context, String msg, boolean cancelable) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // A null or empty message falls back to R.string.wait_txt.
        progressDialog.setMessage(TextUtils.isEmpty(msg) ? context.getString(R.string.wait_txt) : msg);
        progressDialog.setCancelable(cancelable);
        // Even when the dialog is cancelable, a touch outside never dismisses it; only the back
        // key can cancel it.
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

}
