/*
 * Static helpers the first-use screens use to style and wire their views; each forwards straight
 * to the platform or to TextViewStyler and keeps no state.
 */
package app.shared.koko;

import android.view.View;
import android.widget.TextView;

import app.shared.design.tokens.TextStyle;

import com.miritec.koko.internal.views.TextViewStyler;

/**
 * The looks and clicks of the first-use screens' views.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** A label that is filled in by a picker, drawn as a text field. */
    public static void styleAsEditText(TextView label) {
        label.setBackgroundResource(android.R.drawable.edit_text);
    }

    /**
     * Both styles and the flag go to TextViewStyler, which decides which one to apply.
     */
    public static void applyTextStyle(TextView textView, TextStyle style, TextStyle compactStyle, boolean compactScreen) {
        TextViewStyler.apply(textView, style.getStyle(), compactStyle.getStyle(), compactScreen);
    }

    public static void setOnClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }
}
