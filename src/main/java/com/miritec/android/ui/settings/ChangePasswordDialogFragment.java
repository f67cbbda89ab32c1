/*
 * Shows a change-password dialog with fields for the current and new password, a show-password
 * checkbox and a forgot-password link, and sends the change on a background task. onCreateDialog
 * builds the dialog with a positive button that has no listener. onResume then attaches the real
 * click handler directly to that button; the handler checks both fields before starting
 * ChangePasswordTask and dismissing. The task holds the application context, so its result toast
 * can still appear after the dialog has gone.
 */
package com.miritec.android.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.communication.http.requests.ChangePasswordRequest;
import com.miritec.android.data.SessionManager;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.android.utils.Logger;
import com.miritec.android.utils.RequestException;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "ChangePasswordDialogFragment";

    /**
     * Set by createView and read by both the checkbox listener and the save handler, so createView
     * must run before either of them fires.
     */
    EditText mPasswordCurrentEdit;
    EditText mPasswordNewEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackEvent("settings-account-changepw");
    }

    private View createView() {
        FragmentActivity activity = getActivity();
        View v = LayoutInflater.from(activity).inflate(R.layout.preference_change_password, null);
        mPasswordCurrentEdit = (EditText) v.findViewById(R.id.edit_current_password);
        mPasswordNewEdit = (EditText) v.findViewById(R.id.edit_new_password);

        // Starts unchecked so both fields begin masked.
        final CheckBox showPswd = (CheckBox) v.findViewById(R.id.chk_show_password);
        showPswd.setChecked(false);
        showPswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean show) {
                // change transformation method
                //That makes the sensitive information to be displayed as is (not replaced by ***** for example)
                mPasswordCurrentEdit.setTransformationMethod(show ? null : new PasswordTransformationMethod());
                // The new-password field follows the same checkbox state, so the two fields are
                // either both masked or both shown.
                mPasswordNewEdit.setTransformationMethod(show ? null : new PasswordTransformationMethod());
            }
        });

        TextView tvForgot = (TextView) v.findViewById(R.id.button_forgotpasswd);
        // Wraps the layout's existing text in u tags and parses it as HTML, so the link text is
        // shown underlined.
        tvForgot.setText(Html.fromHtml("<u>" + tvForgot.getText() + "</u>"));
        tvForgot.setOnClickListener(new ForgotPassword(activity));

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button gets a null listener here because a builder listener would close the
        // dialog on every click. onResume replaces it with a handler that can keep the dialog open
        // when a field is empty.
        return new AlertDialog.Builder(getActivity())
                .setView(createView())
                .setTitle(R.string.change_password)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .setInverseBackgroundForced(true)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog's buttons exist only once the dialog has been shown, which DialogFragment
        // does in onStart, so the handler is attached here rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                String currentPassword = mPasswordCurrentEdit.getText().toString();
                String newPassword = mPasswordNewEdit.getText().toString();

                // The current password is checked first, so with both fields empty only that toast
                // appears. In either empty case nothing is sent and the dialog stays open.
                if (TextUtils.isEmpty(currentPassword)) {
                    Toast.makeText(activity, R.string.please_enter_current_pswd,
                            Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(newPassword)) {
                    Toast.makeText(activity, R.string.please_enter_new_pswd,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The arguments go in the order user id, current password, new password, which
                    // matches the indexes that doInBackground reads.
                    new ChangePasswordTask().execute(SessionManager.getInstance(activity).getUserId(),
                            currentPassword, newPassword);
                    KeyboardUtils.hideKeyboard(activity, mPasswordCurrentEdit.getWindowToken());
                    // The dialog is dismissed right after execute, which is why the task keeps its
                    // own context instead of relying on the fragment.
                    dismiss();
                }
            }
        });
    }

    /**
     * Returns null on success, or the RequestException that stopped the request, so onPostExecute
     * can choose its message on the main thread.
     */
    class ChangePasswordTask extends AsyncTask<String, Void, Exception> {
        private Context context;

        public ChangePasswordTask() {
            // Takes the application context, so the task must be constructed while the fragment is
            // still attached to an activity.
            this.context = getActivity().getApplicationContext();
        }

        @Override
        protected Exception doInBackground(String... params) {
            String oldPassword = params[1];
            String password = params[2];
            Map<String, String> queryParams = new HashMap<String, String>();
            // The new password is sent under "password" and the current one under "oldPassword".
            queryParams.put("password", password);
            queryParams.put("oldPassword", oldPassword);
            try {
                new ChangePasswordRequest(context).send(queryParams);
                return null;
            } catch (RequestException e) {
                Logger.error(LOG_TAG, "Unable to update password", e);
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            String text;
            if (result == null) {
                text = context.getString(R.string.password_changed);
            } else {
                // Example: an exception whose message is null or empty falls through to the
                // generic server_fail string.
                text = result.getMessage();
                if (TextUtils.isEmpty(text)) {
                    text = context.getString(R.string.server_fail);
                }
            }

            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

}
