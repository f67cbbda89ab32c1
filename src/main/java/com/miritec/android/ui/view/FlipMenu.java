/*
 * A vertical LinearLayout with a fixed background that holds FlipMenuItem rows. Each addMenuItem
 * overload builds an item from a title, optional data text and a separator flag. It appends the
 * item at full width and wrapped height and returns it so callers can fill it further.
 */
package com.miritec.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.belroria.android.c.R;

public class FlipMenu extends LinearLayout{

	public FlipMenu(Context context) {
		super(context);
		init();
	}


	public FlipMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		this.setBackgroundResource(R.drawable.flip_menu_item_backround);
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	
	
	public FlipMenuItem addMenuItem(CharSequence titleText){
		// Overloads without a separator flag default to showing the separator.
		return addMenuItem(titleText,true);
	}
	
	public FlipMenuItem addMenuItem(CharSequence titleText, Boolean showSeparator){
		FlipMenuItem item = new FlipMenuItem(getContext(), titleText, showSeparator);
		addMenuItem(item);
		return item;
	}
	
	public FlipMenuItem addMenuItem(CharSequence titleText, CharSequence dataText){
		return addMenuItem(titleText,dataText,true);
	}
	
	public FlipMenuItem addMenuItem(CharSequence titleText, CharSequence dataText, Boolean showSeparator){
		FlipMenuItem item = new FlipMenuItem(getContext(), titleText, dataText, showSeparator);
		addMenuItem(item);
		return item;
	}
	
	public void addMenuItem(FlipMenuItem item){
		addView(item,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	}
	
	
	public FlipMenuItem getMenuItem(int index){
		// The index counts every child and casts it, so it assumes all children were added as
		// FlipMenuItem.
		return (FlipMenuItem)this.getChildAt(index);
	}

}
