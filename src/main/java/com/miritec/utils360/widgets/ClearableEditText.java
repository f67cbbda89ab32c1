/*
 * EditText that shows a clear icon in its right compound-drawable slot while it is enabled and
 * holds text, and empties itself when that area is touched. A text watcher and setEnabled both
 * refresh the icon, so it follows typing and enable changes.
 */
package com.miritec.utils360.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.miritec.utils360.R;

public class ClearableEditText extends EditText {
    private Drawable clearDrawable;
    private int clearDrawableWidth;
    private OnBackPressedListener onBackPressedListener;
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ClearableEditText.this.updateClearDrawable();
        }
    };

    public ClearableEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Without the delete_item drawable nothing is set up: no watcher is added and the icon width
     * stays 0. The API 21+ branch uses the overload that takes a theme, passed as null.
     */
    private void init(Context context) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = context.getResources().getDrawable(R.drawable.delete_item, null);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.delete_item);
        }
        this.clearDrawable = drawable;
        if (this.clearDrawable != null) {
            this.clearDrawableWidth = this.clearDrawable.getIntrinsicWidth();
            // Compound padding is set equal to the right padding; the touch test subtracts this
            // gap again.
            setCompoundDrawablePadding(getPaddingRight());
            addTextChangedListener(this.textWatcher);
            updateClearDrawable();
        }
    }

    private void updateClearDrawable() {
        Drawable[] compoundDrawables = getCompoundDrawables();
        // Left, top and bottom drawables are kept as they are; only the right slot changes.
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], isEnabled() && getText().length() > 0 ? this.clearDrawable : null, compoundDrawables[3]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateClearDrawable();
    }

    // A touch on the clear icon area at the right edge empties the field.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // E.g. width 400, right padding 16, compound padding 16 and icon width 48 give a limit of
        // 400 - 16 - 48 - 16 = 320. A touch at x 330 clears the text and is consumed, while one at
        // 320 goes to EditText. Any event action in that zone clears, not only a tap.
        if (!isEnabled() || ((int) event.getX()) <= getWidth() - getCompoundDrawablePadding() - this.clearDrawableWidth - getPaddingRight()) {
            return super.onTouchEvent(event);
        }
        setText("");
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.onBackPressedListener = listener;
    }

    public interface OnBackPressedListener {
    }
}
