/*
 * Hosts AddCircleFragment, either as a step of onboarding or when opened from elsewhere in the
 * app. The static starters build an intent carrying an onboarding flag and an invitee flag, then
 * pick a transition: a slide up during onboarding, or none otherwise. onBackPressed reads the same
 * flag and plays the reverse slide. onCreate also reads both flags to set up the action bar and to
 * add the fragment once. A missing onboarding extra is read as true.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.ui.MainMapActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddCircleActivity extends NewBaseFragmentActivity {
	/**
	 * Read in onCreate and onBackPressed with a default of true, so an intent built without
	 * createIntent behaves as onboarding.
	 */
	private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";
	private static final String EXTRA_FOR_INVITEE = "EXTRA_FOR_INVITEE";

	public static Intent createIntent(Activity activity,
			boolean isOnboarding, boolean forInvitee) {
		Intent intent = new Intent(activity, OnboardingAddCircleActivity.class);
		intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
		intent.putExtra(EXTRA_FOR_INVITEE, forInvitee);

		// Outside onboarding, this flag works together with the zero transition set in
		// applyTransition.
		if (!isOnboarding) {
			// outside onboarding the screen opens without animation
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		return intent;
	}

	public static void startFromMap(Activity activity) {
		Intent intent = createIntent(activity, false, false);
		// The intent is handed to MainMapActivity.startTaskWithIntent, and no transition is
		// applied here.
		MainMapActivity.startTaskWithIntent(activity, intent);
	}

	public static void start(Activity activity, boolean isOnboarding) {
		Intent intent = createIntent(activity, isOnboarding, false);
		activity.startActivity(intent);
		// The transition is set right after the launch so that it applies to this launch.
		applyTransition(activity, isOnboarding);
	}

	public static void startForResult(Fragment fragment, int requestCode,
			boolean isOnboarding, boolean forInvitee) {
		Intent intent = createIntent(fragment.getActivity(), isOnboarding,
				forInvitee);
		fragment.startActivityForResult(intent, requestCode);
		// The intent is built from the fragment's activity, but the fragment starts it, so the
		// result is delivered back to the fragment.
		applyTransition(fragment.getActivity(), isOnboarding);
	}

	private static void applyTransition(Activity activity, boolean isOnboarding) {
		if (isOnboarding) {
			activity.overridePendingTransition(R.anim.slide_in_from_bottom,
					R.anim.slide_out_from_top);
		} else {
			activity.overridePendingTransition(0, 0);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes the activity first, and the transition set after it
		// applies to that finish.
		super.onBackPressed();
		boolean isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING,
				true);
		if (isOnboarding) {
			overridePendingTransition(R.anim.slide_in_from_top,
					R.anim.slide_out_from_bottom);
		} else {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING,
				true);

		if (isOnboarding) {
			getSupportActionBar().hideBackButton();
		} else {
			getSupportActionBar().setTitle(
					getString(R.string.circles_add_title));
		}

		// hasFragment() keeps a recreated activity from adding a second AddCircleFragment on top
		// of the one the fragment manager restores.
		if (!hasFragment()) {
			boolean forInvitee = getIntent().getBooleanExtra(EXTRA_FOR_INVITEE,
					false);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment,
							AddCircleFragment.newInstance(isOnboarding,
									forInvitee)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The result is set to RESULT_CANCELED so that a caller using startForResult learns
			// that the user left through the home button.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(0, 0);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
