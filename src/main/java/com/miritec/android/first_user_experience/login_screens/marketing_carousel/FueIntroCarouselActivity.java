/*
 * Shows the sign-in start screen: a paged carousel that advances by itself every 5 seconds and
 * then fades into a logo screen. It also offers login and sign-up buttons. In onCreate it builds
 * the pager and the logo fragment, and fills a LoadingResult with the device phone number, country
 * code and first e-mail-like account name. That LoadingResult is handed to both buttons. A single
 * Handler and one self-reposting runnable drive the auto-advance; page scrolls, pause/resume and
 * the logo fade-out each restart or stop it. The activity also sends analytics events and holds an
 * AppsFlyer conversion listener from create to destroy.
 */
package com.miritec.android.first_user_experience.login_screens.marketing_carousel;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.belroria.android.c.R;
import com.miritec.android.appsflyer.ConversionListener;
import com.miritec.android.debug.DebugSettingsActivity;
import com.miritec.android.first_user_experience.login_screens.FueIntroActivity;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.views.SlowScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Simple logo and image carousel view.  Uses autoadvance
 */
public class FueIntroCarouselActivity extends NewBaseFragmentActivity
{
	/**
	 * Layout resource IDs, one per carousel page; the adapter's page count and the auto-advance
	 * end check both use its length. While it is empty, the adapter has no pages and the first
	 * auto-advance tick goes straight to the logo screen.
	 */
	public static int []carouselLayouts = {};

	public static void launch(Activity activity)
	{
		Intent intent = new Intent(activity, FueIntroCarouselActivity.class);
		// NEW_TASK with CLEAR_TASK drops whatever was in the task, so this screen becomes its root
		// and Back leaves the app from here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	@Override
	public int getLayout()
	{
		return R.layout.intro_marketing_carousel;
	}

	/**
	 * ViewPager for top carousel
	 */
	private SlowScrollViewPager pager;

	/**
	 * Top carousel page indicator.
	 */
	private CirclePageIndicator pageIndicator;

	/**
	 * FrameLayout displays the non-carousel UI
	 */
	private FrameLayout fragmentContainer;

	/**
	 * Handler to advanced the carousel pages
	 */
	private Handler handler;

	/**
	 * Stores the result from various checks
	 */
	private FueIntroActivity.LoadingResult loadingResult;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TextView loginView = (TextView)findViewById(R.id.login_text);
		loginView.setOnClickListener(loginClickListener);

		Button getStarted = (Button)findViewById(R.id.next_button);
		getStarted.setOnClickListener(getStartedClickListener);
		// Otherwise the button keeps whatever text the layout gives it.
		if (FueUtils.shouldShowSignUp(this))
			getStarted.setText(getString(R.string.sign_up));

		FragmentManager fragmentManager = getSupportFragmentManager();

		pager = (SlowScrollViewPager)this.findViewById(R.id.pager);
		// The transformer runs for every visible page on each scroll frame; see
		// ParallaxPageTransformer for the cross-fade it produces.
		pager.setPageTransformer(false, new ParallaxPageTransformer());
		pager.setAdapter(new CarouselPagerAdapter(fragmentManager));
		pager.addOnPageChangeListener(pageChangeListener);
		pager.setScrollDurationFactor(5.0);

		pageIndicator = (CirclePageIndicator)findViewById(R.id.cirlce_page_indicator);
		pageIndicator.setViewPager(pager);

		// After recreation the fragment manager restores the logo fragment itself, so adding it
		// again would stack a second copy in the container.
		if (fragmentManager.findFragmentById(R.id.fragment_container) == null)
		{
			Fragment fragment = CarouselLogoFragment.newInstance(R.layout.carousel_logo_fragment);
			fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
		fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);

		// Created on the main thread here, so autoAdvanceRunnable runs on the UI thread and may
		// touch the pager and views directly.
		handler = new Handler();

		loadingResult = new FueIntroActivity.LoadingResult();
		String phoneNumber = null;
		int countryCode = 1;

		// Without READ_PHONE_STATE the number stays null and the country code stays 1; both are
		// still copied into loadingResult below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

			phoneNumber = manager.getLine1Number();
			countryCode = CountryCodeUtils.getCountryCode(this);
		}

		// -1 means no value could be read; fall back to 1
		if (countryCode == -1)
		{
			countryCode = 1;
		}

		loadingResult.nationalNumber = phoneNumber;
		loadingResult.countryCode = countryCode;

		List<String> emails = new ArrayList<>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // api level 8+
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccounts();
		// Only the first account name matching the e-mail pattern is kept; if none matches,
		// loadingResult.email is never assigned here.
		for (Account account : accounts) {
			String possibleEmail = account.name;
			if (emailPattern.matcher(possibleEmail).matches()) {
				loadingResult.email = possibleEmail;
				break;
			}
		}

		final SharedPreferences firstTimePreferences = getSharedPreferences("FIRST_TIME_VIEW_PREFERENCES", MODE_PRIVATE);
		// Defaults to true, then is written false, so the event reports first_time=true only on
		// the first launch for this app's stored data.
		boolean firstLaunch = firstTimePreferences.getBoolean("START_SCREEN_VIEW_FIRST_TIME_PREF", true);
		if(firstLaunch){ firstTimePreferences.edit().putBoolean("START_SCREEN_VIEW_FIRST_TIME_PREF", false).apply(); }
		Analytics.trackEvent("startscreen-view", "first_time", firstLaunch);

		// register the AppsFlyer conversion listener
		AppsFlyerLib.getInstance().registerConversionListener(this, new ConversionListener(this));
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Once the logo container is showing, the carousel is gone, so resuming posts no new tick.
		if (fragmentContainer.getVisibility() != View.VISIBLE)
		{
			startAutoAdvance();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removes any pending tick so the carousel does not advance while paused; onResume posts a
		// fresh one.
		stopAutoAdvance();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		AppsFlyerLib.getInstance().unregisterConversionListener();
	}

	private void restartAutoAdvance()
	{
		// Removing before posting leaves exactly one pending tick and resets its delay to the full
		// 5 seconds.
		stopAutoAdvance();
		startAutoAdvance();
	}

	//*********************************************************************************************
	//
	// LOGO FADE-IN
	//
	//*********************************************************************************************

	private void showFragmentContainer()
	{
		// Alpha is zeroed before making the view visible, so it does not flash at full opacity
		// before the fade-in starts.
		fragmentContainer.setAlpha(0);
		fragmentContainer.setVisibility(View.VISIBLE);
		// ViewPropertyAnimator keeps listeners between animations, so null clears any listener
		// left from an earlier one.
		fragmentContainer.animate().alpha(1.0f).setDuration(500).setListener(null);

		pageIndicator.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animator) { }

			@Override public void onAnimationEnd(Animator animator) { pageIndicator.setVisibility(View.GONE); }

			@Override public void onAnimationCancel(Animator animator) { }

			@Override public void onAnimationRepeat(Animator animator) { }
		});

		pager.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animator) { }

			// Stopping here cancels the tick that autoAdvanceRunnable re-posted in its finally
			// block, so the loop ends once the logo has taken over.
			@Override public void onAnimationEnd(Animator animator) { pager.setVisibility(View.GONE); stopAutoAdvance(); }

			@Override public void onAnimationCancel(Animator animator) { }

			@Override public void onAnimationRepeat(Animator animator) { }
		});
	}

	//*********************************************************************************************
	//
	// AUTOADVANCE
	//
	//*********************************************************************************************

	void startAutoAdvance()
	{
		// Fires once after 5000 ms; the runnable re-posts itself to keep the cycle going.
		handler.postDelayed(autoAdvanceRunnable, 5000);
	}

	void stopAutoAdvance()
	{
		handler.removeCallbacks(autoAdvanceRunnable);
	}

	//*********************************************************************************************
	//
	// LISTENERS
	//
	//*********************************************************************************************

	private View.OnClickListener loginClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Analytics.trackEvent("fue-startscreen-login");
			// Login and sign-up both receive the same loadingResult filled in onCreate.
			FueUtils.startLogin(FueIntroCarouselActivity.this, loadingResult);
		}
	};

	private View.OnClickListener getStartedClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Analytics.trackEvent("fue-startscreen-getstarted");
			FueUtils.startSignUp(FueIntroCarouselActivity.this, loadingResult, 0, null, null);
		}
	};

	private View.OnClickListener debugClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DebugSettingsActivity.startDebugSettings(FueIntroCarouselActivity.this, true);
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			// Called on every scroll frame, whether from a user swipe or from the runnable's own
			// smooth scroll, so each movement pushes the next auto-advance back to a full 5
			// seconds.
			restartAutoAdvance();
		}

		@Override
		public void onPageSelected(int position)
		{
			// Reported 1-based, matching the page 1 event sent by the adapter constructor.
			Analytics.trackEvent("carousel-startscreen-view", "page", position + 1);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}
	};

	//*********************************************************************************************
	//
	// RUNNABLES
	//
	//*********************************************************************************************

	Runnable autoAdvanceRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// With 3 layouts on page 1, nextPage is 2 and the pager scrolls; on page 2,
				// nextPage 3 is not below 3, so the logo screen is shown instead.
				int nextPage = pager.getCurrentItem() + 1;

				if (nextPage < carouselLayouts.length)
					pager.setCurrentItem(nextPage, true);
				else
					showFragmentContainer();
			}
			finally
			{
				// Re-posting in finally keeps the loop alive even if the step above throws; after
				// the logo is shown, the pager's fade-out end removes this post.
				handler.postDelayed(autoAdvanceRunnable, 5000);
			}
		}
	};

	//*********************************************************************************************
	//
	// HELPER CLASSES
	//
	//*********************************************************************************************

    private class CarouselPagerAdapter extends FragmentStatePagerAdapter
    {
        public CarouselPagerAdapter(FragmentManager fm)
        {
            super(fm);

            // The first page is logged when the adapter is built, before pageChangeListener is
            // attached in onCreate.
            Analytics.trackEvent("carousel-startscreen-view", "page", 1);
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentStatePagerAdapter may destroy off-screen page fragments and call this again,
            // so each call builds a fresh fragment from the layout ID.
            return CarouselLogoFragment.newInstance(carouselLayouts[position]);
        }

        @Override
        public int getCount() {
            return carouselLayouts.length;
        }
    }

	private static class ParallaxPageTransformer implements ViewPager.PageTransformer
	{
		@Override
		public void transformPage(View view, float position)
		{
			// Pages a full width or more away are placed at their offset and hidden.
			if (position <= -1.0f || position >= 1.0f)
			{
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(0.0f);
			}
			else if (position == 0.0f)
			{
				view.setTranslationX(view.getWidth() * position);
				view.setAlpha(1.0f);
			}
			else
			{
				// The counter-translation cancels the page's scroll offset, so pages stay in place
				// and cross-fade: at position 0.25 the page shifts back a quarter width and has
				// alpha 0.75.
				view.setTranslationX(view.getWidth() * -position);
				view.setAlpha(1.0f - Math.abs(position));
			}
		}
	}
}
