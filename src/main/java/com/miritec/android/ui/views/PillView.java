/*
 * A text view with two looks, checked and unchecked. setChecked stores the flag and swaps the
 * background drawable and text colour: white when checked, the theme primary colour otherwise.
 * Every constructor starts it unchecked.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belroria.android.c.R;

public class PillView extends TextView{

    private boolean mChecked;
    
    public PillView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PillView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        setChecked(false);
    }
    
    public boolean isChecked() {
        return mChecked;
    }
    
    public void setChecked(boolean checked) {
        mChecked = checked;
        
        // The style is reapplied on every call, even when the value is unchanged.
        setBackgroundResource(mChecked ? R.drawable.pill_on_background : R.drawable.pill_off_background);
        setTextColor(getResources().getColor(mChecked ? android.R.color.white : R.color.theme360_primary));
    }
}
