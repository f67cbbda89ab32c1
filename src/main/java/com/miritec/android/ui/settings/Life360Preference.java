/*
 * Preference that keeps the standard view but sets its title text color to #333333 each time the
 * view is created.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Life360Preference extends Preference
{
	public Life360Preference(Context context)
	{
		super(context);
	}

	public Life360Preference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public Life360Preference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		View v = super.onCreateView(parent);
		 
		// android.R.id.title is the title view in the standard preference layout; a layout without
		// it makes tv null and setTextColor throws.
		TextView tv = (TextView)v.findViewById(android.R.id.title);
		tv.setTextColor(Color.parseColor("#333333"));
		
		return v;
	}
	
}
