/*
 * Switches the password field between masked and plain text, and relabels the tapped view to
 * match.
 */
package com.miritec.android.ui.adt;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.belroria.android.c.R;

/**
 * Shows the password typed, or hides it again.
 */
class ShowPasswordClickListener implements View.OnClickListener {
    private final ADTLoginActivity activity;
    private final String showPassword;

    ShowPasswordClickListener(ADTLoginActivity activity, String showPassword) {
        this.activity = activity;
        this.showPassword = showPassword;
    }

    @Override
    public void onClick(View v) {
        // Masking is detected from the current transformation. When masked, the transformation is
        // removed and the label becomes hide password. When plain, masking is restored and the
        // label becomes the showPassword text passed in.
        boolean hidden = activity.passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod;
        activity.passwordInput.setTransformationMethod(hidden ? null : new PasswordTransformationMethod());
        ((TextView) v).setText(hidden ? activity.getString(R.string.hide_password) : showPassword);
    }
}
