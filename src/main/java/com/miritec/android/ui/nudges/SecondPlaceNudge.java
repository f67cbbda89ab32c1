/*
 * A retention nudge that asks the user to add a second place to the active circle. isAlive keeps
 * it alive while there is no circle or the circle has fewer than two places. isActive narrows this
 * to exactly one place, and only once the current member's creation time plus the NudgeTimer
 * minimum interval has passed. Tapping it opens the add-place screen for the active circle on top
 * of the map, tagged with tracking extras. onTrigger logs the receive event. Both events report
 * getDisplayCount() + 1, so the receive and open events for one showing carry the same count.
 */
package com.miritec.android.ui.nudges;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.places.PlaceEditActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.AnalyticsIntents;
import com.miritec.utils360.Nudge;
import com.miritec.android.shared.nudges.NudgeTimer;

public class SecondPlaceNudge extends BaseNudge {

	public SecondPlaceNudge(Context context) {
		super(context);
	}

	@Override
	public Nudge.NudgeCategory getCategory() {
		return Nudge.NudgeCategory.RETENTION;
	}

	@Override
	protected int getColor() {
		return getContext().getResources().getColor(R.color.grape_primary);
	}

	@Override
	public String getDeepLinkAction() {
		return getContext().getString(R.string.deeplink_addplacemap);
	}

	@Override
	public String getDeepLinkActionCopy() {
		return getContext().getString(R.string.add_place_all_caps);
	}

	@Override
	public int getMaxDisplayCount() {
		return 1;
	}

	@Override
	protected String getName() {
		return SecondPlaceNudge.class.getSimpleName();
	}

	@Override
	protected PendingIntent getPendingIntent() {
		String currentCircleId = CircleManager.getInstance(getContext())
				.getActiveCircleId();
		Intent addPlaceIntent = PlaceEditActivity.createAddIntent(getContext(),
				null, null, currentCircleId);

		// The map screen sits beneath the add place screen on the back stack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext())
				.addNextIntent(MainMapActivity.createIntent(getContext()))
				.addNextIntent(addPlaceIntent);
		// The category is added after addNextIntent but before getPendingIntent, which reads the
		// intents when it builds the pending intent, so the category and extras still take effect.
		// Categories count toward Intent.filterEquals, which decides whether an existing pending
		// intent matches.
		addPlaceIntent.addCategory(getName());

		// The count is the number of the showing this tap belongs to. For example, a first display
		// has a display count of 0, so the extras carry 1, matching the count tracked in
		// onTrigger.
		AnalyticsIntents.addTrackingExtras(addPlaceIntent, "push-client-open",
				"oneplace", getDisplayCount() + 1);
		return stackBuilder
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	protected String getTextCopy() {
		return getContext().getString(R.string.nudge_secondplace_text);
	}

	@Override
	protected String getTitleCopy() {
		return getContext().getString(R.string.nudge_secondplace_title);
	}

	@Override
	public boolean isActive(long expireTime) {
		if (super.isActive(expireTime)) {
			CircleManager manager = CircleManager
					.getInstance(getContext());
			Circle circle = manager.getActiveCircle();
			FamilyMember member = manager.getCurrentMember();
			// Exactly one place is required. A circle with zero places is alive but never active,
			// so this nudge does not show until a first place exists.
			if (circle != null && member != null
					&& (circle.getPlaces().size() == 1)) {
				// wait for the minimum nudge interval after the member was created
				return (System.currentTimeMillis() >= (member.createdAt * 1000L + NudgeTimer
						.getMinInterval(getContext())));
			}
		}
		return false;
	}

	@Override
	public boolean isAlive() {
		boolean isAlive = super.isAlive();
		if (isAlive) {
			// Alive if the user does not have at least two places in the
			// current circle
			Circle circle = CircleManager.getInstance(getContext())
					.getActiveCircle();
			// A null circle counts as alive, but isActive needs a circle, so in that state the
			// nudge stays alive and inactive.
			if ((circle == null) || (circle.getPlaces().size() < 2)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean onTrigger() {
		// The receive event is tracked only when the base trigger succeeds, and the base result is
		// passed through unchanged.
		if (super.onTrigger()) {
			Analytics.track("push-client-receive", "type", "oneplace", "count",
					(getDisplayCount() + 1));
			return true;
		}
		return false;
	}

}
