/*
 * Configures the upsell card for the Plus tier. It uses fixed metric names, the TIER_1 tier and
 * the PLUS_GENERAL promo type. Its key and value metrics are null, so the base class logs each
 * event by name alone. The card is shown only when the Live Advisor card is not due and the active
 * circle has an empty SKU id.
 */
package com.miritec.android.map.pillar;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;

public class PremiumPlusPillarView extends PremiumHookPillarView
{
	public static PremiumPlusPillarView newInstance(AppCompatActivity activity)
	{
		return new PremiumPlusPillarView(activity);
	}
	
	public PremiumPlusPillarView(AppCompatActivity activity)
	{
		super(activity);
	}

	@Override
	public PremiumInAppBillingManager.PremiumTier getPremiumTier()
	{
		// TIER_1 makes the base class pass false to both tap trackers.
		return PremiumInAppBillingManager.PremiumTier.TIER_1;
	}

	@Override
	public String getViewMetric()
	{
		return "card-plus";
	}

	@Override
	public String getButtonMetric()
	{
		return "card-plus-tap";
	}

	@Override
	public String getSecondaryButtonMetric()
	{
		return "card-plus-tap-trial";
	}

	@Override
	public PremiumUpsellHookDialog.PremiumPromoType getPromoType()
	{
		return PremiumUpsellHookDialog.PremiumPromoType.PLUS_GENERAL;
	}

	@Override
	protected int getPhotoResource()
	{
		return R.drawable.pillar_plus;
	}

	@Override
	protected int getIconResource()
	{
		return R.drawable.pillar_icon_plus;
	}

	@Override
	protected String getHeaderText()
	{
		// The header string is formatted with the tier's display name.
		return mActivity.getString(R.string.try_prem, mActivity.getString(R.string.premium_promo_plus_tier));
	}

	@Override
	protected String getBodyText()
	{
		return mActivity.getString(R.string.premium_pillar_plus_body);
	}

	@Override
	protected String getButtonText()
	{
		return mActivity.getString(R.string.learn_more);
	}

	@Override
	protected String getSecondaryButtonText()
	{
		return mActivity.getString(R.string.premium_checkout_start_trial);
	}

	@Override
	public String getKeyMetric()
	{
		// A null key, together with the null value below, makes every event of this card log
		// without parameters.
		return null;
	}

	@Override
	public String getValueMetric()
	{
		return null;
	}

	@Override
	public int getViewType()
	{
		return PILLAR_VIEW_TYPE_PLUS;
	}

	@Override
	public boolean shouldShow()
	{
		// Stays false when the Live Advisor card should show, when there is no active circle, or
		// when the circle has a non-empty SKU id.
		boolean show = false;
		
		// Prioritize the Live Advisor card.
		if (!LiveAdvisorPhotoPillarView.shouldShowLiveAdvisorCard(mActivity))
		{
			Circle circle = CircleManager.getInstance(mActivity).getActiveCircle();
			if (circle != null && TextUtils.isEmpty(circle.getSkuId()))
			{
				show = true;
			}
		}
		return show;
	}
}
