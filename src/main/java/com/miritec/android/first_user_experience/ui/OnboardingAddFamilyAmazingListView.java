/*
 * A section list view whose header configuration skips the rows added as list header views.
 */
package com.miritec.android.first_user_experience.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.foound.widget.AmazingListView;

public class OnboardingAddFamilyAmazingListView extends AmazingListView
{
	public OnboardingAddFamilyAmazingListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void configureHeaderView(int section)
	{
		// Subtracts getHeaderViewsCount(), so section 3 with one header row is configured as 2.
		super.configureHeaderView(section - getHeaderViewsCount());
	}
}
