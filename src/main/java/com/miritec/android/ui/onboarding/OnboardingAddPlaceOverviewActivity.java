/*
 * Onboarding screen that shows OnboardingAddPlaceFragment in a single fragment container and hides
 * the action bar. It is opened for a result from a fragment, and a boolean extra picks the slide
 * direction on entry; back navigation then plays the reverse animation.
 */
package com.miritec.android.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class OnboardingAddPlaceOverviewActivity extends NewBaseFragmentActivity {
	private static Intent createIntent(Context context, boolean replacingProgressScreen) {
		Intent intent = new Intent(context, OnboardingAddPlaceOverviewActivity.class);
		// Read again in onBackPressed to choose the exit animation.
		intent.putExtra("EXTRA_FROM_PROGRESS_SCREEN", replacingProgressScreen);
		return intent;
	}

	public static void startForResult(Fragment fragment, int requestCode, boolean replacingProgressScreen) {
		fragment.startActivityForResult(createIntent(fragment.getActivity(), replacingProgressScreen), requestCode);
		// When it replaces the progress screen, the screen slides in from the left like a step
		// back; otherwise it slides in from the right like a step forward.
		if(replacingProgressScreen)
			fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		else
			fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The extra defaults to false, so an intent without it gets the forward-style exit.
		final boolean fromProgressScreen = getIntent().getBooleanExtra("EXTRA_FROM_PROGRESS_SCREEN", false);
		if(fromProgressScreen)
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		else
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		// The fragment is added only when hasFragment() reports none, so one already in the
		// container is not added a second time.
		if(!hasFragment()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment, OnboardingAddPlaceFragment.newInstance(true)).commit();
		}
	}
}
