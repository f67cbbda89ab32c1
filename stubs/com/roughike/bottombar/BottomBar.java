// Stand-in for BottomBar (not served by any registry): the tab bar view, here a plain LinearLayout.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    /**
     * The attributes are passed to LinearLayout only, so no tabs are built, unlike BottomBar,
     * which builds its tabs from the bb_tabXmlResource attribute.
     */
    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
