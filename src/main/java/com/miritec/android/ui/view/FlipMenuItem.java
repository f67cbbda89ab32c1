/*
 * An expandable menu row that inflates its layout into itself, giving a clickable title, an arrow
 * image and a data container. Each title click toggles that container between visible and gone and
 * swaps the arrow between right and down. The data text can be set as plain text, HTML or a
 * SpannableString; the last two make embedded links clickable.
 */
package com.miritec.android.ui.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;

public class FlipMenuItem  extends LinearLayout implements View.OnClickListener{
	private TextView mTitleText;
	private TextView mDataText;
	private ImageView mImg;
	private ViewGroup mDataViewGroup;
	
	public FlipMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	
	
	public FlipMenuItem(Context context){
		super(context);
		init();
	}
	

	
	/**
	 * Chaining to this(context) runs init first, so the views used here are already found.
	 */
	public FlipMenuItem(Context context, CharSequence titleText,Boolean showSeparator){
		this(context);
		if(!showSeparator)
			findViewById(R.id.flip_menu_separator).setVisibility(View.GONE);
		mTitleText.setText(titleText);		
	}
	
	public FlipMenuItem(Context context, CharSequence titleText, CharSequence dataText,Boolean showSeparator){		
		this(context,titleText,showSeparator);
		// The exact class is compared, so subclasses and other Spanned types take the plain
		// setText path.
		if(dataText.getClass() == SpannableString.class)
			setDataFromSpannable((SpannableString) dataText);
		else
		    mDataText.setText(dataText);

	}
	
	
	private void init(){
		inflate(getContext(), R.layout.flip_menu_item, this);
	    mTitleText = (TextView)findViewById(R.id.flip_menu_title_text);	 
	    mDataText = (TextView)findViewById(R.id.flip_menu_data);    
	    mImg = (ImageView)findViewById(R.id.flip_menu_img);
	    mDataViewGroup = (ViewGroup)findViewById(R.id.flip_nemu_data_viewgroup);
	    // Only the title area listens for clicks, so taps inside the data area do not toggle it.
	    findViewById(R.id.flip_menu_title).setOnClickListener(this);
	}
	
	public void addViewToData(View view){
		mDataViewGroup.addView(view);
	}

	@Override
	public void onClick(View v) {
		// The first click acts on the data container's visibility as set in the inflated layout.
		if(mDataViewGroup.getVisibility() == View.VISIBLE){
			mImg.setBackgroundResource(R.drawable.arrow_right);
			mDataViewGroup.setVisibility(View.GONE);
		}else{
			mImg.setBackgroundResource(R.drawable.arrow_down);
			mDataViewGroup.setVisibility(View.VISIBLE);
		}
		
	}


	public void setData(CharSequence text){
		mDataText.setText(text);
	}
	public void setDataFromHtml(CharSequence text){			
		// Auto-link is turned off so it cannot replace the link spans, and LinkMovementMethod
		// makes those spans respond to taps.
		mDataText.setAutoLinkMask(0);
		mDataText.setMovementMethod(LinkMovementMethod.getInstance());
		mDataText.setText(Html.fromHtml(text.toString()));
	}
	
	public void setDataFromSpannable(SpannableString text){			
		mDataText.setAutoLinkMask(0);
		mDataText.setMovementMethod(LinkMovementMethod.getInstance());
		// BufferType.SPANNABLE keeps the text's spans when it is shown.
		mDataText.setText(text,TextView.BufferType.SPANNABLE);
	}
}
