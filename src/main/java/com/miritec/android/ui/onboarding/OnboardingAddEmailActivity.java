/*
 * Hosts AddEmailFragment for a circle and forwards the circle id and two lists of user names and
 * user ids through intent extras. start launches it for a result from a fragment, sliding up
 * during onboarding and using no animation otherwise. onBackPressed plays the reverse slide. The
 * extra keys are string literals written in start and read in onCreate, so both sides must spell
 * them the same way.
 */
package com.miritec.android.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

import java.util.ArrayList;

public class OnboardingAddEmailActivity extends NewBaseFragmentActivity {

	public static void start(Fragment fragment, int requestCode,
			String circleId, ArrayList<String> userNames,
			ArrayList<String> userIds, boolean isOnboarding) {
		Intent intent = new Intent(fragment.getActivity(),
				OnboardingAddEmailActivity.class);
		// These literal keys are read back in onCreate. A mismatch on either side gives null lists
		// or the default onboarding value.
		intent.putExtra("EXTRA_CIRCLE_ID", circleId);
		intent.putExtra("EXTRA_USER_NAMES", userNames);
		intent.putExtra("EXTRA_USER_IDS", userIds);
		intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
		if (!isOnboarding) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		fragment.startActivityForResult(intent, requestCode);

		// The transition is set right after startActivityForResult so that it applies to this
		// launch.
		if (isOnboarding) {
			fragment.getActivity().overridePendingTransition(
					R.anim.slide_in_from_bottom, R.anim.slide_out_from_top);
		} else {
			fragment.getActivity().overridePendingTransition(0, 0);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		boolean isOnboarding = getIntent().getBooleanExtra(
				"EXTRA_IS_ONBOARDING", true);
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
		Intent intent = getIntent();
		boolean isOnboarding = intent.getBooleanExtra(
				"EXTRA_IS_ONBOARDING", true);

		if (isOnboarding) {
			// During onboarding the up arrow is turned off through
			// setDisplayHomeAsUpEnabled(false).
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			getSupportActionBar().setTitle(
					getString(R.string.add_emails_title));
		}

		// hasFragment() keeps a recreated activity from adding a second AddEmailFragment.
		if (!hasFragment()) {
			String circleId = intent
					.getStringExtra("EXTRA_CIRCLE_ID");
			ArrayList<String> userNames = intent
					.getStringArrayListExtra("EXTRA_USER_NAMES");
			ArrayList<String> userIds = intent
					.getStringArrayListExtra("EXTRA_USER_IDS");
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment,
							AddEmailFragment.newInstance(circleId, userNames,
									userIds, isOnboarding)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The result is set to RESULT_CANCELED so that the calling fragment can tell the user
			// left through the home button.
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
