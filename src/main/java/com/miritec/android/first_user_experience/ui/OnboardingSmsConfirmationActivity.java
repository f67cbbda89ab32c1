/*
 * Hosts OnboardingSmsConfirmationFragment for confirming a phone number by SMS. start and
 * createIntent pass the number and country code with partner verification off, and start launches
 * the screen for a result with request code 1. onCreate reads the extras, hides the action bar
 * during onboarding and adds one of the fragment's two variants. Any child activity result closes
 * the screen with RESULT_OK.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class OnboardingSmsConfirmationActivity extends NewBaseFragmentActivity
{
	private boolean isOnboarding;

	/**
	 * Add new sms number.
	 * 
	 */
	public static void start(Activity activity, String name, int countryCode)
	{
		Intent intent = createIntent(activity, name, countryCode);
		activity.startActivityForResult(intent, 1);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static Intent createIntent(Context context, String name, int countryCode)
	{
		Intent intent = new Intent(context, OnboardingSmsConfirmationActivity.class);
		// createIntent always turns partner verification off, so its callers get the
		// number-confirmation variant.
		intent.putExtra(".OnboardingSmsConfirmationFragment.EXTRA_IS_PARTNER_VERIFICATION", false);
		intent.putExtra(".OnboardingSmsConfirmationFragment.EXTRA_PHONE_NUMBER", name);
		intent.putExtra(".OnboardingSmsConfirmationFragment.EXTRA_COUNTRY_CODE", countryCode);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// createIntent does not set this extra, so it reads true and the action bar is hidden.
		isOnboarding = getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true);

		if (isOnboarding) {
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.hide();
			}
		}

		if (!hasFragment()) {
			OnboardingSmsConfirmationFragment fragment;

			boolean isPartnerVerification
				= getIntent().getBooleanExtra(".OnboardingSmsConfirmationFragment.EXTRA_IS_PARTNER_VERIFICATION", false);

			String name = getIntent().getStringExtra(".OnboardingSmsConfirmationFragment.EXTRA_PHONE_NUMBER");
			// Country code 1 is used when the extra is absent.
			int countryCode = getIntent().getIntExtra(".OnboardingSmsConfirmationFragment.EXTRA_COUNTRY_CODE", 1);

			// The partner variant gets only the onboarding flag; the number and country code read
			// above are not passed to it.
			if (isPartnerVerification) {
				fragment = OnboardingSmsConfirmationFragment.newInstance(isOnboarding);
			}
			else {
				fragment = OnboardingSmsConfirmationFragment.newInstance(name, countryCode);
			}

			getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Closes on any result, whatever the requestCode, resultCode or data.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public int getLayout()
	{
		return R.layout.activity_fragment_container;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		setResult(RESULT_CANCELED);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
