/*
 * Toggles masking of the password field by reading the tapped label's current text instead of
 * keeping a flag, so the label text is the only state. The label given at construction marks the
 * hidden state; the hide_password string marks the shown state.
 */
package com.miritec.android.ui.reg;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.res.Strings;

/**
 * The password screen's show/hide toggle: while the label reads "show", the password is masked;
 * a tap shows it and turns the label to "hide", and back.
 */
class ShowHidePasswordListener implements View.OnClickListener {
    private final PasswordActivity activity;
    private final String showPasswordLabel;
    private final EditText password;

    ShowHidePasswordListener(PasswordActivity activity, String showPasswordLabel, EditText password) {
        this.activity = activity;
        this.showPasswordLabel = showPasswordLabel;
        this.password = password;
    }

    @Override
    public void onClick(View v) {
        TextView label = (TextView) v;
        // When the text equals the show label, the password is hidden now and this tap reveals it;
        // any other text hides it again.
        boolean show = showPasswordLabel.contentEquals(label.getText());
        // A null transformation displays plain text, and the shared PasswordTransformationMethod
        // instance masks it.
        password.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
        // This puts the cursor back at the end of the text after the display changes.
        password.setSelection(password.getText().length());
        label.setText(show ? activity.getString(Strings.hide_password) : showPasswordLabel);
    }
}
