/*
 * Hosts OnboardingPictureCropperFragment full screen, built from the image URI, member id and two
 * flags that createIntent puts into the intent extras. onCreate hides the action bar and adds the
 * fragment only on a fresh start; back reports RESULT_CANCELED with a sideways slide.
 */
package com.miritec.android.first_user_experience.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class OnboardingPictureCropperActivity extends NewBaseFragmentActivity
{
	/**
	 * Used to perform a picture crop.
	 * 
	 */
	public static Intent createIntent(Context context, Uri imageUri, String memberId, boolean sendConsecutiveOnboardingResult)
	{
		// Delegates with uploadPicture set to false.
		return createIntent(context, imageUri, memberId, sendConsecutiveOnboardingResult, false);
	}

	public static Intent createIntent(Context context, Uri imageUri, String memberId, boolean sendConsecutiveOnboardingResult,
			boolean uploadPicture)
	{
		Intent intent = new Intent(context, OnboardingPictureCropperActivity.class);
		intent.putExtra("EXTRA_PICTURE_URI", imageUri);
		intent.putExtra("EXTRA_MEMBER_ID", memberId);
		intent.putExtra("EXTRA_SEND_CONSECUTIVE_ACTION", sendConsecutiveOnboardingResult);
		// These key names must match the ones onCreate reads back.
		intent.putExtra("EXTRA_UPLOAD_PICTURE", uploadPicture);

		return intent;
	}

	@Override
	public int getLayout()
	{
		return R.layout.activity_fragment_container;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		// Missing flags read as false.
		OnboardingPictureCropperFragment cropperFragment = OnboardingPictureCropperFragment.newInstance(
				(Uri)getIntent().getParcelableExtra("EXTRA_PICTURE_URI"),
				getIntent().getStringExtra("EXTRA_MEMBER_ID"),
				getIntent().getBooleanExtra("EXTRA_SEND_CONSECUTIVE_ACTION", false),
				getIntent().getBooleanExtra("EXTRA_UPLOAD_PICTURE", false));
		// The fragment is built on every onCreate but added only when there is no saved state;
		// after recreation the fragment manager restores the earlier one, and this new instance
		// goes unused.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, cropperFragment).commit();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		setResult(RESULT_CANCELED);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
