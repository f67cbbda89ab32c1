/*
 * Builds the code screen from its arguments, sends a code when it is first created, and checks the
 * typed code on submit. The two factories set the arguments that every other method reads: either
 * a number and a country code, or the partner flag. Sending and checking both go through run,
 * which makes the request off the main thread and turns the response into a message or null. The
 * result callback then shows the message, or, for a checked code, closes the activity with
 * RESULT_OK.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.Life360Api;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.CodeInputView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Confirms a phone number by a code sent to it by SMS: the number given, or for a partner's
 * verification the user's own (through the partner's endpoints). The code is sent when the screen
 * opens; a right code closes the screen with RESULT_OK, a wrong one shows the server's message.
 */
public class OnboardingSmsConfirmationFragment extends Fragment {
    private Button submitButton;
    private CodeInputView codeInputView;

    /**
     * For a given number. The partner flag is left unset, so isPartner reads its default, false.
     */
    public static OnboardingSmsConfirmationFragment newInstance(String phoneNumber, int countryCode) {
        Bundle args = new Bundle();
        args.putString("EXTRA_PHONE_NUMBER", phoneNumber);
        args.putInt("EXTRA_COUNTRY_CODE", countryCode);
        OnboardingSmsConfirmationFragment fragment = new OnboardingSmsConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For the partner's verification. No number is stored, so numberParams sends none and the
     * label shows the signed-in user's phone.
     */
    public static OnboardingSmsConfirmationFragment newInstance(boolean isOnboarding) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_PARTNER_VERIFICATION", true);
        args.putBoolean("EXTRA_IS_ONBOARDING", isOnboarding);
        OnboardingSmsConfirmationFragment fragment = new OnboardingSmsConfirmationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isPartner() {
        return getArguments().getBoolean("EXTRA_IS_PARTNER_VERIFICATION");
    }

    /** The number's fields; none for a partner's verification, where the server takes the user's own. */
    private Map<String, String> numberParams() {
        Map<String, String> params = new HashMap<>();
        if (!isPartner()) {
            params.put("phone", getArguments().getString("EXTRA_PHONE_NUMBER"));
            // The country code is stored as an int and sent as its decimal text, e.g. 44 becomes
            // "44".
            params.put("countryCode", String.valueOf(getArguments().getInt("EXTRA_COUNTRY_CODE")));
        }
        return params;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_sms_confirmation, container, false);
        User user = SessionManager.getInstance(getActivity()).getUser();
        // For a given number the label shows "+", the code, a space and the number, e.g. code 1
        // and 5550100 give "+1 5550100". The partner case takes the session user's phone, or null
        // when no user is signed in.
        String number = !isPartner() ? "+" + getArguments().getInt("EXTRA_COUNTRY_CODE") + " " + getArguments().getString("EXTRA_PHONE_NUMBER")
                : user != null ? user.getPhone() : null;
        ((TextView) view.findViewById(R.id.sms_sent_text)).setText(getString(R.string.sms_code_sent_to, number));
        submitButton = (Button) view.findViewById(R.id.submit_button);
        codeInputView = (CodeInputView) view.findViewById(R.id.sms_code_input_view);
        codeInputView.setOnCodeChangeListener(new CodeInputView.CodeChangeListener() {
            @Override
            public void onCodeChanged(boolean valid) {
                // Submit is enabled only while the view reports a valid code, so a click never
                // sends a code the view judged invalid.
                submitButton.setEnabled(valid);
            }

            @Override
            public void onCodeComplete() {
                // A finished code submits itself, but only when it is also valid. performClick
                // goes through the same listener as a tap.
                if (submitButton.isEnabled()) {
                    submitButton.performClick();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                run(codeInputView.getCode());
            }
        });
        view.findViewById(R.id.resend_code_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resending is a send with no code, the same request as when the screen opens.
                run(null);
            }
        });
        // Only on first creation. After a recreation, e.g. a rotation, no second SMS is sent.
        if (savedInstanceState == null) {
            run(null);
        }
        return view;
    }

    /** Sends the code (code null), or checks it; the result is the message to show, or null for done. */
    private void run(final String code) {
        final Activity activity = getActivity();
        new BackgroundTask<Void, String>(activity, code != null, new BackgroundTask.BackgroundTaskCallback<String>() {
            @Override
            public void onBackgroundTaskResult(String message) {
                // A message means the request failed or was refused. A null after a send leaves
                // the screen open for the code, and only a null after a check ends it.
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                } else if (code != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }

            @Override
            public void onBackgroundTaskError(Exception error) {
            }

            @Override
            public void onBackgroundTaskCancelled() {
            }
        }) {
            @Override
            protected String doInBackground(Void... nothing) {
                Life360Api api = Life360Platform.getInterface(activity);
                try {
                    Response<?> response;
                    if (code == null) {
                        // Chooses the partner or the ordinary send endpoint, with the number's
                        // fields or none. execute blocks, which is why this runs in
                        // doInBackground.
                        response = (isPartner() ? api.sendTimValidationSms(numberParams()) : api.sendValidationSms(numberParams())).execute();
                    } else {
                        response = (isPartner() ? api.attemptTimPhoneValidation(code, numberParams())
                                : api.attemptPhoneValidation(code, numberParams())).execute();
                    }
                    // Success gives null. Any other response gives the server's error message as
                    // worked out by the platform helper.
                    return response.isSuccessful() ? null : Life360Platform.getErrorMessage(activity, response);
                } catch (IOException e) {
                    // A network failure has no response to read, so it gets a fixed text.
                    return activity.getString(R.string.server_fail);
                }
            }
        }.execute();
    }
}
