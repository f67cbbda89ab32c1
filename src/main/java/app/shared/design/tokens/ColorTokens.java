/*
 * Maps each screen part to a colour resource id; resolve looks the colour up through ContextCompat
 * against the given context on every call, so the result follows that context's resources and
 * nothing is cached.
 */
package app.shared.design.tokens;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.belroria.android.c.R;

/**
 * The colours of the first-use screens' parts.
 */
public enum ColorTokens {
    VIEW_BACKGROUND(R.color.neutral_000),
    CONTAINER_BACKGROUND(R.color.neutral_200),
    LINK_TEXT(R.color.text_blueberry_600),
    TITLE_TEXT(R.color.neutral_900);

    private final int colorRes;

    ColorTokens(int colorRes) {
        this.colorRes = colorRes;
    }

    public int resolve(Context context) {
        return ContextCompat.getColor(context, colorRes);
    }
}
