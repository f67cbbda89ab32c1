/*
 * Asks for the current and a new password and sends the change to the server. createView builds
 * the form, a show-password checkbox that switches both fields together, and an underlined
 * forgot-password link that routes by email or phone. onCreateDialog wraps the form in an
 * AlertDialog, and onResume then takes over the Save button so empty fields keep the dialog open
 * with a toast. Valid input starts ChangePasswordTask and closes the dialog, so the task reports
 * its result with a toast on the application context.
 */
package com.miritec.android.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.data.UserSettingsUpdater;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "ChangePasswordDialogFragment";

    private EditText mPasswordCurrentEdit;
    private EditText mPasswordNewEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.track("settings-account-changepw");
    }

    private View createView() {
        final Context context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent: the view becomes the dialog's content through setView.
        View theView = inflater.inflate(R.layout.preference_change_password, null);

        mPasswordCurrentEdit = (EditText)theView.findViewById(R.id.edit_current_password);
        mPasswordNewEdit = (EditText)theView.findViewById(R.id.edit_new_password);
        CheckBox showPrefPassword = (CheckBox)theView.findViewById(R.id.chk_show_password);

        // uncheck by def
        showPrefPassword.setChecked(false);
        // Each toggle applies the same input type to both fields and invalidates each so it
        // redraws with the new masking.
        showPrefPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                       // on is 0x1
                                                       // hidden is 0x81
                int inputType = isChecked ? InputType.TYPE_CLASS_TEXT :
                                            InputType.TYPE_CLASS_TEXT |
                                            InputType.TYPE_TEXT_VARIATION_PASSWORD;
                mPasswordNewEdit.setInputType(inputType);
                mPasswordNewEdit.invalidate();

                mPasswordCurrentEdit.setInputType(inputType);
                mPasswordCurrentEdit.invalidate();
            }
        });

        TextView forgotPasswordButton = (TextView)theView.findViewById(R.id.button_forgotpasswd);
        String htmlButtonTag = forgotPasswordButton.getText().toString();
        // The label text from the layout is wrapped in u tags so Html.fromHtml renders it
        // underlined.
        htmlButtonTag = "<u>" + htmlButtonTag + "</u>";
        forgotPasswordButton.setText(Html.fromHtml(htmlButtonTag));
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Closes this dialog first; the email flow is used when the member has a non-empty
            // login email, otherwise the phone flow with the number and its country code.
            dismiss();

            FamilyMember me = CircleManager.getInstance(context).getCurrentMember();
            if (!TextUtils.isEmpty(me.loginEmail)) {
                FueUtils.startForgotPasswordWithEmail(getActivity(), me.loginEmail);
            } else {
                FueUtils.startForgotPasswordWithPhone(getActivity(), me.getPhoneNumber().toString(), me.getPhoneNumber().getCountryCode());
            }
            }
        });

        return theView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
            .setView(createView())
            .setTitle(R.string.change_password)
            .setPositiveButton(R.string.save, null) // overridden in onResume()
            .setNegativeButton(R.string.btn_cancel, null)
            .setInverseBackgroundForced(true)
            .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog)getDialog();
        // A listener set on the button itself replaces AlertDialog's default handling, so the
        // dialog closes only through the explicit dismiss below and stays open after a validation
        // toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity aContext = getActivity();
                String oldPassword = mPasswordCurrentEdit.getText().toString();
                String newPassword = mPasswordNewEdit.getText().toString();

                // Current password is checked first, then the new one; only emptiness is checked
                // here.
                if (TextUtils.isEmpty(oldPassword)) {
                    Toast.makeText (aContext, R.string.please_enter_current_pswd, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText (aContext, R.string.please_enter_new_pswd, Toast.LENGTH_LONG).show();
                } else {
                    ChangePasswordTask task = new ChangePasswordTask();
                    // Parameters are user id, old password, new password; doInBackground reads the
                    // passwords at indices 1 and 2.
                    task.execute(SessionManager.getInstance(aContext).getUserId(), oldPassword, newPassword);
                    // Hidden before dismiss, using the field's window token while the dialog is
                    // still showing.
                    BatteryUtils.hideKeyboard (aContext, mPasswordCurrentEdit.getWindowToken());
                    dismiss();
                }
            }
        });
    }

    private class ChangePasswordTask extends AsyncTask<String, Void, Exception> {

        private Context aContext;

        public ChangePasswordTask () {
            // Application context taken now, because the fragment is dismissed right after execute
            // and its activity may be gone when onPostExecute runs.
            aContext = getActivity().getApplicationContext();
        }

        @Override
        protected Exception doInBackground(String... params) {
            Exception exception = null;
            String oldPassword = params[1], newPassword = params[2];
            Map<String, String> settings = new HashMap<>();
            settings.put("password", newPassword);
            settings.put("oldPassword", oldPassword);

            try {
                // An ApiException is logged and returned; null means the update went through.
                new UserSettingsUpdater(aContext).update(settings);
            } catch (ApiException e) {
                exception = e;
                Logger.error(LOG_TAG, "Unable to update password", e);
            }

            return exception;
        }

        @Override
        protected void onPostExecute(Exception result) {
            String msg;
            // Success shows password_changed; a failure shows the exception message, or
            // server_fail when that message is null or empty.
            if (result == null) {
                msg = aContext.getString(R.string.password_changed);
            } else {
                msg = result.getMessage();
                if (TextUtils.isEmpty(msg)) {
                    msg = aContext.getString(R.string.server_fail);
                }
            }

            Toast.makeText(aContext, msg, Toast.LENGTH_LONG).show();
        }
    }
}
