/*
 * Builds its e-mail fields in onCreateView from the arguments newInstance stored, one field per
 * user id, so field i belongs to userIds entry i. save first checks every filled field and stops
 * at the first malformed address without sending anything. It then posts each address in turn on a
 * background task, stops at the first failed answer, and on success ends the host activity with
 * RESULT_OK.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * One e-mail field per user of the circle (the users' names as hints). "Save" sends the e-mails
 * typed to the circle's members; an e-mail that is not one is marked and nothing is sent.
 */
public class AddEmailFragment extends Fragment {
    /**
     * Formatted with the circle id first, then the member id.
     */
    private static final String MEMBER_EMAIL_URL = "https://api.example/v3/circles/%s/members/%s/email";

    /**
     * Kept in the same order as userIds; save pairs the two by index.
     */
    private final List<EditText> fields = new ArrayList<>();
    private String circleId;
    private ArrayList<String> userIds;

    public static AddEmailFragment newInstance(String circleId, ArrayList<String> userNames, ArrayList<String> userIds,
            boolean isOnboarding) {
        AddEmailFragment fragment = new AddEmailFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_CIRCLE_ID", circleId);
        args.putStringArrayList("EXTRA_USER_NAMES", userNames);
        args.putStringArrayList("EXTRA_USER_IDS", userIds);
        args.putBoolean("EXTRA_IS_ONBOARDING", isOnboarding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_add_email, container, false);
        // The arguments must come from newInstance; these keys match the ones it writes.
        circleId = getArguments().getString("EXTRA_CIRCLE_ID");
        userIds = getArguments().getStringArrayList("EXTRA_USER_IDS");
        List<String> names = getArguments().getStringArrayList("EXTRA_USER_NAMES");
        LinearLayout list = (LinearLayout) view.findViewById(R.id.email_fields);
        // A missing id list gives no fields; a missing or shorter name list gives an empty name in
        // the hint.
        for (int i = 0; userIds != null && i < userIds.size(); i++) {
            EditText field = new EditText(getActivity());
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            field.setHint(getString(R.string.email_of, names != null && i < names.size() ? names.get(i) : ""));
            list.addView(field);
            fields.add(field);
        }
        view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    final void save() {
        final List<String> ids = new ArrayList<>();
        final List<String> emails = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            String email = fields.get(i).getText().toString().trim();
            // Empty fields are skipped, so only members whose field was filled are sent; if every
            // field is empty, no request is made and the activity still finishes with RESULT_OK.
            if (TextUtils.isEmpty(email)) {
                continue;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                fields.get(i).setError(getString(R.string.invalid_email_body));
                // Returning here leaves the earlier valid fields unsent too: nothing is posted
                // until every filled field passes.
                return;
            }
            ids.add(userIds.get(i));
            emails.add(email);
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Requests run one at a time, and a failure stops the rest without undoing
                    // those already made. For example, three e-mails with the second one rejected
                    // sends the first, returns the server's message and never sends the third.
                    for (int i = 0; i < ids.size(); i++) {
                        HttpClient.ApiResponse answer = ApiClient.post(getActivity(),
                                String.format(MEMBER_EMAIL_URL, circleId, ids.get(i)),
                                Collections.singletonMap("email", emails.get(i)));
                        if (!HttpStatus.isSuccessful(answer.status)) {
                            return answer.message;
                        }
                    }
                    return null;
                } catch (IOException | JSONException e) {
                    // Network and parse failures become the generic server-failure text.
                    return getString(R.string.server_fail);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                // The fragment may have been detached while the requests ran; in that case the
                // result is dropped.
                if (getActivity() == null) {
                    return;
                }
                if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                } else {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }.execute();
    }
}
