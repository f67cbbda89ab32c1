/*
 * An AutoCompleteTextView that changes how the back key is handled before the IME when a back
 * listener is registered. A back-key release with a listener set is reported as not consumed and
 * is not passed to the superclass. Every other key event goes to super.dispatchKeyEvent, and its
 * result is returned.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that intercepts the back key before the IME
 * while a back listener is set.
 */
public class EditTextBackEvent extends AutoCompleteTextView {
    private ImeBackListener backListener;

    public interface ImeBackListener {
    }

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP && backListener != null) {
            getText().toString();
            consume = false;
        } else {
            consume = super.dispatchKeyEvent(event);
        }

        return consume;
    }

    /**
     * With a null listener, the back key goes through the normal dispatch.
     */
    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        backListener = listener;
    }
}
