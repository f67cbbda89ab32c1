/*
 * Shows a dialog with first and last name fields filled in from the session's user. On Save it
 * sends the trimmed names to UserService.updateProfile. The fields are read when Save is tapped,
 * not when the dialog is built.
 */
package com.miritec.android.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.services.UserService;

/**
 * Lets the user change the name on their profile: a dialog with the first and last name, saved
 * through UserService.
 */
public final class EditProfileLauncher {

    private EditProfileLauncher() {
    }

    public static void start(final Activity activity) {
        User user = SessionManager.getInstance(activity).getUser();
        final EditText firstName = new EditText(activity);
        firstName.setHint(R.string.first_name);
        final EditText lastName = new EditText(activity);
        lastName.setHint(R.string.last_name);
        // With no user in the session, the fields start empty and only their hints show.
        if (user != null) {
            firstName.setText(user.getFirstName());
            lastName.setText(user.getLastName());
        }
        // A vertical layout stacks the two fields, since a dialog takes only a single view.
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(firstName);
        fields.addView(lastName);
        // The null listener on the cancel button just dismisses the dialog without saving.
        new AlertDialog.Builder(activity).setTitle(R.string.edit_profile).setView(fields)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming drops surrounding spaces, so "  Ann " is saved as "Ann". The
                        // remaining arguments are fixed at null, -1, null and null.
                        UserService.updateProfile(activity, firstName.getText().toString().trim(),
                                lastName.getText().toString().trim(), null, -1, null, null);
                    }
                }).show();
    }
}
