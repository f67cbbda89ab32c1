/*
 * Hosts OverviewFragment, the screen shown before adding a circle. startIfNeeded chooses between
 * this overview and going straight to OnboardingAddCircleActivity, depending on how many circles
 * exist. Transitions depend on two flags: whether the screen is part of onboarding, and whether it
 * was opened from the progress screen, which reverses the slide direction. onBackPressed mirrors
 * whichever slide was used on entry. onCreate reads the onboarding and invitee flags, with
 * onboarding defaulting to true, and adds the fragment once.
 */
package com.miritec.android.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.ui.base.NewBaseFragmentActivity;

public class OnboardingAddCircleOverviewActivity extends NewBaseFragmentActivity {

	private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";
	private static final String EXTRA_FROM_PROGRESS_SCREEN = "EXTRA_FROM_PROGRESS_SCREEN";
	private static final String EXTRA_FOR_INVITEE = "EXTRA_FOR_INVITEE";

	/**
	 * Private, so every launch goes through startIfNeeded or startForResult, which decide the
	 * flags.
	 */
	private static Intent createIntent(Context context, boolean isOnboarding,
			boolean fromProgressScreen, boolean forInvitee) {
		Intent intent = new Intent(context,
				OnboardingAddCircleOverviewActivity.class);
		intent.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
		intent.putExtra(EXTRA_FROM_PROGRESS_SCREEN, fromProgressScreen);
		intent.putExtra(EXTRA_FOR_INVITEE, forInvitee);

		if (!isOnboarding) {
			// outside onboarding the screen opens without animation
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		return intent;
	}

	public static void startIfNeeded(Activity activity) {
		CircleDataManager circleDataManager = CircleDataManager
				.getInstance(activity);

		// For example, 0 or 1 circles opens this overview, while 2 or more goes straight to the
		// add-circle screen, outside onboarding.
		if (circleDataManager.getCircles().size() < 2) {
			// With isOnboarding false, createIntent sets the no-animation flag. Unlike
			// startForResult, this path sets no transition of its own.
			Intent intent = createIntent(activity, false, false, false);
			activity.startActivity(intent);
		} else {
			OnboardingAddCircleActivity.start(activity, false);
		}
	}

	public static void startForResult(Activity activity, int requestCode,
			boolean isOnboarding, boolean fromProgressScreen,
			boolean forInvitee) {
		Intent intent = createIntent(activity, isOnboarding,
				fromProgressScreen, forInvitee);
		activity.startActivityForResult(intent, requestCode);
		applyTransition(activity, isOnboarding, fromProgressScreen);
	}

	private static void applyTransition(Activity activity,
			boolean isOnboarding, boolean fromProgressScreen) {
		if (isOnboarding) {
			// From the progress screen, the new screen enters from the left. Otherwise it enters
			// from the right.
			if (fromProgressScreen) {
				activity.overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else {
				activity.overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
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
		super.onBackPressed();
		boolean isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING,
				true);

		if (isOnboarding) {
			// Back reverses the entry: a screen that entered with slide_in_left leaves toward the
			// right here, and the other case does the opposite.
			if (getIntent().getBooleanExtra(EXTRA_FROM_PROGRESS_SCREEN, false)) {
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else {
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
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

		// hasFragment() keeps a recreated activity from adding a second OverviewFragment.
		if (!hasFragment()) {
			boolean forInvitee = getIntent().getBooleanExtra(EXTRA_FOR_INVITEE,
					false);

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment,
							OverviewFragment.newInstance(isOnboarding,
									forInvitee)).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button finishes without animation and does not set a result, so the caller
			// receives whatever result is already in place.
			finish();
			overridePendingTransition(0, 0);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
