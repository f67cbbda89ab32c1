/*
 * Forwards a tap on the button to the activity's presenter, whose submit() does the work. The
 * listener holds only the activity it was built with.
 */
package com.miritec.android.ui.signin;

import android.view.View;

/**
 * The reset screen's submit button.
 */
class SubmitClickListener implements View.OnClickListener {
    private final ForgotPasswordActivity activity;

    SubmitClickListener(ForgotPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.presenter.submit();
    }
}
