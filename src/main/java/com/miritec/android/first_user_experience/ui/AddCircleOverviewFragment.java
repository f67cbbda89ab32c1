/*
 * Explains circles and opens the add-circle screen for a result. Only a RESULT_OK answer to that
 * request is passed up: this screen then returns RESULT_OK too and closes, while a cancel leaves
 * it open.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;

/**
 * Tells what a circle is before one is created; a created circle closes the screen with
 * RESULT_OK.
 */
public class AddCircleOverviewFragment extends Fragment {
    private static final int REQUEST_ADD_CIRCLE = 1;

    /**
     * The flags are kept in the arguments only to be passed on to the add-circle screen.
     */
    public static AddCircleOverviewFragment newInstance(boolean isOnboarding, boolean forInvitee) {
        AddCircleOverviewFragment fragment = new AddCircleOverviewFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_ONBOARDING", isOnboarding);
        args.putBoolean("EXTRA_FOR_INVITEE", forInvitee);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_circle_overview, container, false);
        view.findViewById(R.id.create_circle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment itself is passed as the starter, so the answer comes back to
                // onActivityResult below under REQUEST_ADD_CIRCLE.
                OnboardingAddCircleActivity.startForResult(AddCircleOverviewFragment.this, REQUEST_ADD_CIRCLE,
                        getArguments().getBoolean("EXTRA_IS_ONBOARDING"), getArguments().getBoolean("EXTRA_FOR_INVITEE"));
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and any result other than RESULT_OK, are ignored and leave the user
        // on this screen.
        if (requestCode == REQUEST_ADD_CIRCLE && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
