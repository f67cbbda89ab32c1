/*
 * Preference category header that keeps the standard view but sets its background to #ddddd8 and
 * its text color to #9a9a9a each time the view is created.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Life360PreferenceCategory extends PreferenceCategory {

	public Life360PreferenceCategory(Context context) {
		super(context);		
	}

	public Life360PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public Life360PreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)

	{

	    // The cast needs the base category view to be a TextView itself, as the standard category
	    // layout is; any other root view throws ClassCastException.
	    TextView v = (TextView)super.onCreateView(parent);			
	    
	    v.setBackgroundColor(Color.parseColor("#ddddd8"));
	    v.setTextColor(Color.parseColor("#9a9a9a"));
	    
	      return v;

	  }

}
