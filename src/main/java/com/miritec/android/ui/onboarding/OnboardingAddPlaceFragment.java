/*
 * Shows the place overview and turns its two buttons into the hosting activity's result. "Add a
 * place" launches OnboardingAddPlaceActivity for a result. Only a RESULT_OK answer to that request
 * is passed on, with its data, before the host finishes. "Skip" finishes the host at once with
 * RESULT_CANCELED.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belroria.android.c.R;

/**
 * What places are for, before one is added: "Add a place" opens the add-place screen, whose answer
 * becomes this screen's; "Skip" answers RESULT_CANCELED.
 */
public class OnboardingAddPlaceFragment extends Fragment {
    private static final String ARG_ONBOARDING = "ARG_ONBOARDING";
    /**
     * Request code that ties the add-place launch to its answer in onActivityResult; answers under
     * any other code are ignored there.
     */
    private static final int REQUEST_ADD_PLACE = 1;

    /**
     * Factory that stores the flag in the arguments bundle, so the flag is restored along with the
     * fragment when the system recreates it.
     */
    public static OnboardingAddPlaceFragment newInstance(boolean isOnboarding) {
        OnboardingAddPlaceFragment fragment = new OnboardingAddPlaceFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ONBOARDING, isOnboarding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_add_place_overview, container, false);
        view.findViewById(R.id.button_add_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting from the fragment rather than the activity sends the answer to this
                // fragment's onActivityResult, with REQUEST_ADD_PLACE intact.
                startActivityForResult(new Intent(getActivity(), OnboardingAddPlaceActivity.class), REQUEST_ADD_PLACE);
            }
        });
        view.findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled add-place screen leaves this screen open, so the user can try again or skip.
        if (requestCode == REQUEST_ADD_PLACE && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
