/*
 * Base class for the content cards shown in the pillar. Every constructor calls init. init styles
 * the view as a full-width card with a background colour, an elevation and a bottom margin, then
 * inflates the subclass's layout into itself. getLayout is called during construction, so subclass
 * overrides must not rely on their own instance fields, which are not yet assigned at that point.
 * getViewType identifies the card and shouldShow decides whether it appears.
 */
package com.miritec.android.map.pillar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.belroria.android.c.R;

/**
 * Generic content item for a pillar. Sets up the card look and inflates the layout; subclasses
 * supply the layout, the view type and whether the pillar is shown.
 */
public abstract class PillarView extends LinearLayout
{
	/**
	 * Distinct view-type ids from 0 to 14; each subclass returns one of them from getViewType.
	 */
	public static final int PILLAR_VIEW_TYPE_FAMILY = 0;
	public static final int PILLAR_VIEW_TYPE_START_CONVERSATION = 1;
	public static final int PILLAR_VIEW_TYPE_IN_PERSON_SETUP = 2;
	public static final int PILLAR_VIEW_TYPE_ADD_HOME = 3;
	public static final int PILLAR_VIEW_TYPE_LIVE_ADVISOR = 4;
	public static final int PILLAR_VIEW_TYPE_LOGOUT = 5;
	public static final int PILLAR_VIEW_TYPE_CONNECTED_HOME = 6;
	public static final int PILLAR_VIEW_TYPE_CONSECUTIVE_ACTION_AVATAR = 7;
	public static final int PILLAR_VIEW_TYPE_CONSECUTIVE_ACTION_MESSAGE = 8;
	public static final int PILLAR_VIEW_TYPE_ADD_PLACE = 9;
	public static final int PILLAR_VIEW_TYPE_LIVE_ADVISOR_PHOTO = 10;
	public static final int PILLAR_VIEW_TYPE_RATE_LOCATION = 11;
	public static final int PILLAR_VIEW_TYPE_CIRCLE_CODE = 12;
	public static final int PILLAR_VIEW_TYPE_PLUS = 13;
	public static final int PILLAR_VIEW_TYPE_DRIVING_BETA = 14;
	public PillarView(final Context context)
	{
		super(context);
		init(context);
	}

	public PillarView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PillarView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(final Context context)
	{
		Resources res = context.getResources();
		setBackgroundColor(res.getColor(R.color.grape_background));

		// ViewCompat applies the elevation only where the platform supports it and does nothing on
		// older API levels.
		ViewCompat.setElevation(this, res.getDimensionPixelSize(R.dimen.grape_pillar_card_elevation));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the bottom margin is set, so stacked cards are separated by one margin each.
		params.setMargins(0, 0, 0, res.getDimensionPixelSize(R.dimen.grape_pillar_card_margin));
		setLayoutParams(params);

		// attachToRoot is true, so the layout's views become children of this LinearLayout rather
		// than being returned detached.
		LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
	}

	public abstract int getLayout();
	
	public abstract int getViewType();
	
	public abstract boolean shouldShow();
}
