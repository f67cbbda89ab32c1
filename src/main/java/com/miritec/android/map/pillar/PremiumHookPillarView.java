/*
 * Base for premium upsell cards. Each card logs an analytics event when it is attached and when
 * either of its buttons is pressed. Subclasses supply the metric names, a key/value pair, the
 * premium tier and the promo type. The primary button opens the upsell screen. The secondary
 * button starts trial checkout through a PremiumInAppBillingManager, which is registered on the
 * first visible MapIntents fragment found in the activity.
 */
package com.miritec.android.map.pillar;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.base.MapPillarView;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.PremiumUtils;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.premium.ui.PremiumUpsellFragment;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.shared.utils.Analytics;

import java.util.List;

public abstract class PremiumHookPillarView extends MapPillarView
{
	/**
	 * Upsell type passed to the trial-started log when the secondary button is pressed.
	 */
	public static final String UPSELL_TYPE_DP_PILLAR = "dp-pillar";

	public PremiumHookPillarView(AppCompatActivity activity)
	{
		super(activity);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Metric to show that user saw pillar.
		if (TextUtils.isEmpty(getKeyMetric()) || TextUtils.isEmpty(getValueMetric()))
		{
			// When either the key or the value metric is empty, the event is logged by name alone.
			// For example, a subclass returning null for both logs only getViewMetric().
			Analytics.logEvent(getViewMetric());
		}
		else
		{
			Analytics.logEvent(getViewMetric(), getKeyMetric(), getValueMetric());
		}
	}

	@Override
	protected void onButtonPressed()
	{
		if (TextUtils.isEmpty(getKeyMetric()) || TextUtils.isEmpty(getValueMetric()))
		{
			Analytics.logEvent(getButtonMetric());
		}
		else
		{
			Analytics.logEvent(getButtonMetric(), getKeyMetric(), getValueMetric());
		}
		// Passes true only when the subclass's tier is TIER_2.
		AppboyTracker.trackUpsellTap(mActivity, getPremiumTier() == PremiumInAppBillingManager.PremiumTier.TIER_2);
		PremiumUpsellFragment.start(mActivity, false, getPromoType());
	}

	@Override
	protected void onSecondaryButtonPressed()
	{
		if (TextUtils.isEmpty(getKeyMetric()) || TextUtils.isEmpty(getValueMetric()))
		{
			Analytics.logEvent(getSecondaryButtonMetric());
		}
		else
		{
			Analytics.logEvent(getSecondaryButtonMetric(), getKeyMetric(), getValueMetric());
		}
		AppboyTracker.trialTap(mActivity, getPremiumTier() == PremiumInAppBillingManager.PremiumTier.TIER_2);
		// Looked up before checkout so the billing callbacks can re-enable the same button.
		final View secondaryButton = findViewById(R.id.secondary_button_view);
		final MapIntents mainMapFragment = getMainMapFragment();
		PremiumInAppBillingManager premiumManager = null;
		// A billing manager is only created when a visible MapIntents fragment exists. Otherwise
		// premiumManager stays null and no checkout starts.
		if (getMainMapFragment() != null)
		{
			premiumManager = new PremiumInAppBillingManager(mainMapFragment, CircleManager.getInstance(mActivity).getActiveCircle());
			// Registered on the fragment before init; purchaseCompleted sets it back to null.
			mainMapFragment.setPremiumManager(premiumManager);
			premiumManager.init();
			premiumManager.setPremiumTier(getPremiumTier());
			premiumManager.setIABListener(new PremiumInAppBillingManager.IABListener()
			{
				@Override
				public void purchaseCompleted()
				{
					mainMapFragment.setPremiumManager(null);
					PremiumFragment.start(mActivity);
					// Re-enables the button that was disabled just before startCheckout.
					secondaryButton.setClickable(true);
				}

				@Override
				public void purchaseCancelled()
				{
					// A cancelled purchase only re-enables the button, leaving the manager
					// registered on the fragment.
					secondaryButton.setClickable(true);
				}

				@Override
				public void premiumStatusUpdated(final PremiumStatus premiumStatus)
				{
				}
			});
		}

		// Logged whenever the secondary button is pressed, including when no map fragment was
		// found.
		PremiumUtils.logNoCommitmentTrialStarted(getContext(), UPSELL_TYPE_DP_PILLAR);

		if (premiumManager != null)
		{
			// The button stays unclickable until purchaseCompleted or purchaseCancelled runs;
			// premiumStatusUpdated does not restore it.
			secondaryButton.setClickable(false);
			premiumManager.startCheckout();
		}
	}

	private MapIntents getMainMapFragment()
	{
		final MapIntents mainMapFragment;
		final List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
		Fragment mainFragment = null;
		// Picks the first fragment that is non-null, has a visible user hint and implements
		// MapIntents; returns null when none matches.
		for (final Fragment f : fragments)
		{
			if (f != null && f.getUserVisibleHint() && f instanceof MapIntents)
			{
				mainFragment = f;
				break;
			}
		}
		mainMapFragment = (MapIntents) mainFragment;
		return mainMapFragment;
	}
	
	public abstract String getValueMetric();

	public abstract String getKeyMetric();

	public abstract String getSecondaryButtonMetric();

	public abstract String getButtonMetric();

	public abstract String getViewMetric();

	public abstract PremiumInAppBillingManager.PremiumTier getPremiumTier();

	public abstract PremiumUpsellHookDialog.PremiumPromoType getPromoType();
}
