/*
 * A premium-category nudge that points a non-premium circle with at least two places toward the
 * premium screen. isAlive limits the nudge to the first seven days after the active circle was
 * created. isActive adds the two-place rule, and both checks run only after the base class check
 * passes. Tapping the nudge opens the premium fragment with the map screen beneath it on the back
 * stack.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.utils360.Nudge;

public class PremiumPlacesNudge extends BaseNudge {

	public PremiumPlacesNudge(Context context) {
		super(context);
	}

	@Override
	public Nudge.NudgeCategory getCategory() {
		return Nudge.NudgeCategory.PREMIUM;
	}

	@Override
	public String getDeepLinkAction() {
		return getContext().getString(R.string.deeplink_openpremium);
	}

	@Override
	public String getDeepLinkActionCopy() {
		return getContext().getString(R.string.premium_nudge_action);
	}

	@Override
	public int getMaxDisplayCount() {
		return 1;
	}

	@Override
	protected String getName() {
		return PremiumPlacesNudge.class.getSimpleName();
	}

	@Override
	protected PendingIntent getPendingIntent() {
		Intent premiumIntent = MainFragmentActivity.createIntent(getContext(),
				PremiumFragment.class, null);

		// The map screen sits beneath the premium screen on the back stack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext())
				.addNextIntent(MainMapActivity.createIntent(getContext()))
				.addNextIntent(premiumIntent);

		// Uses request code 0 with FLAG_UPDATE_CURRENT, so a matching pending intent that already
		// exists is reused and gets this intent's extras instead of a new one being made.
		return stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	protected String getTextCopy() {
		return getContext().getString(R.string.premium_nudge_places);
	}

	@Override
	protected String getTitleCopy() {
		return getContext().getString(R.string.premium_nudge_title);
	}

	@Override
	public boolean isActive(long expireTime) {
		// The base class check comes first, so the circle is looked up only when the base class
		// already reports the nudge as active.
		boolean isActive = super.isActive(expireTime);
		if (isActive) {
			// active when non-premium circle has more than 1 place
			Circle circle = CircleManager.getInstance(getContext())
					.getActiveCircle();
			// For example, a non-premium circle with 2 places gives true, while one with 1 place,
			// a premium circle or no active circle falls through to false.
			if (circle != null && circle.getPlaces().size() >= 2
					&& !circle.isPremium()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAlive() {
		boolean isAlive = super.isAlive();
		if (isAlive) {
			// alive when the current circle is not premium and was created
			// within the last 7 days
			Circle circle = CircleManager.getInstance(getContext())
					.getActiveCircle();
			if (circle != null) {
				// The current time is divided by 1000, so this treats getCreatedAt() as seconds
				// and the difference is in seconds.
				long createdAtDiff = (System.currentTimeMillis() / 1000)
						- circle.getCreatedAt();
				// 86400 is the number of seconds in a day. For example, 259200 s gives 3.0 days
				// and the nudge stays alive, while 648000 s gives 7.5 days and it does not. A
				// creation time in the future gives a negative value, which also passes the check.
				double days = createdAtDiff / 86400.0;
				if (days <= 7 && !circle.isPremium()) {
					return true;
				}
			}
		}
		return false;
	}
}
