/*
 * Lets the user name a new basic circle and creates it off the main thread. A button click checks
 * the name, locks the button and starts CreateCircleTask. The task saves the circle on the server,
 * stores it locally as the active circle and passes the result to onCircleCreated, which either
 * closes the screen or unlocks the button for another try.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.CircleType;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.shared.utils.ApiException;

/**
 * Creates a circle under the name typed in. The new circle becomes the active one and the screen
 * closes with RESULT_OK.
 */
public class AddCircleFragment extends Fragment {
    private EditText nameEdit;
    private Button createButton;

    /**
     * The two flags are only stored in the arguments here.
     */
    public static AddCircleFragment newInstance(boolean isOnboarding, boolean forInvitee) {
        AddCircleFragment fragment = new AddCircleFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_ONBOARDING", isOnboarding);
        args.putBoolean("EXTRA_FOR_INVITEE", forInvitee);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_circle, container, false);
        nameEdit = (EditText) view.findViewById(R.id.circle_name_edit);
        createButton = (Button) view.findViewById(R.id.create_circle_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so a name made only of spaces counts as empty.
                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.circle_name));
                } else {
                    // The button stays disabled until the task ends, so repeated taps cannot start
                    // a second create; onCircleCreated enables it again on failure.
                    createButton.setEnabled(false);
                    createButton.setText(R.string.circle_saving);
                    // The application context is passed so the task does not hold the activity's
                    // context.
                    new CreateCircleTask(getActivity().getApplicationContext(), name).execute();
                }
            }
        });
        return view;
    }

    /**
     * Runs on the main thread after the task. If the fragment has lost its activity by then, the
     * result is dropped.
     */
    private void onCircleCreated(Circle circle) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (circle != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            createButton.setEnabled(true);
            createButton.setText(R.string.create_circle);
            // The button gets its normal label back, so the user can tap again with the same name.
            Toast.makeText(activity, R.string.server_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /** Saves the new circle on the server, then stores it as the active circle; null on failure. */
    private class CreateCircleTask extends AsyncTask<Void, Void, Circle> {
        private final Context context;
        private final String name;

        CreateCircleTask(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        @Override
        protected Circle doInBackground(Void... params) {
            // The circle is always BASIC, and the name is the trimmed text from the click.
            Circle circle = new Circle();
            circle.setName(name);
            circle.setType(CircleType.BASIC);
            try {
                // A failed save ends the task with null, and nothing is stored locally.
                circle.save(context);
            } catch (ApiException e) {
                return null;
            }
            // Runs only after save has returned, so the circle already has the id needed by
            // setActiveCircle and the fetch.
            CircleManager.getInstance(context).saveCircle(circle);
            CircleManager.getInstance(context).setActiveCircle(circle.getId());
            // fetches the circle with its members
            UpdateService.sendGetCircle(context, circle.getId());
            return circle;
        }

        @Override
        protected void onPostExecute(Circle circle) {
            onCircleCreated(circle);
        }
    }
}
