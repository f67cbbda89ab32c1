/*
 * Passes 0 as the third superclass constructor argument; everything else comes from the
 * superclass.
 */
package com.miritec.l360design.components;

import android.content.Context;
import android.util.AttributeSet;

import com.miritec.designsystems.dskit.components.g;

/**
 * A label of the L360 design, styled by the screen that shows it.
 */
public class L360Label extends g {
    public L360Label(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }
}
