/*
 * Switches the sign-up form's password field between plain and masked text whenever the check box
 * changes. The field is looked up by id on every change rather than kept in a field.
 */
package com.miritec.android.ui.reg;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.miritec.android.res.Ids;

/**
 * The sign-up form's "show password" box: checked shows the password, unchecked masks it.
 */
class ShowPasswordCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final CreateAccountActivity activity;

    ShowPasswordCheckListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        EditText password = (EditText) activity.findViewById(Ids.edit_password);
        // null removes masking, and the shared PasswordTransformationMethod instance restores it.
        password.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
        // This keeps the cursor at the end of the text once the display is swapped.
        password.setSelection(password.getText().length());
    }
}
