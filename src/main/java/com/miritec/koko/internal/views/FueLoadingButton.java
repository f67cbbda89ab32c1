/*
 * A Button built only from XML, through the context-and-attributes constructor, whose setLoading
 * switches its enabled state.
 */
package com.miritec.koko.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button of the first-use screens that takes no clicks while its action is under way.
 */
public class FueLoadingButton extends Button {
    public FueLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoading(boolean isLoading) {
        // setLoading(false) enables the button even if it was disabled for another reason.
        setEnabled(!isLoading);
    }
}
