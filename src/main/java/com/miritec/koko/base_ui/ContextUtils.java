/*
 * Finds the activity behind a view's context by unwrapping ContextWrapper layers. unwrap and
 * getViewContext fall back to the given context when no activity is found.
 */
package com.miritec.koko.base_ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * The contexts that views hand to their presenters: the activity a view's (possibly wrapped)
 * context belongs to.
 */
public final class ContextUtils {
    private ContextUtils() {
    }

    /** The activity under the wrappers, or null when there is none (an application context). */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            // Activity is itself a ContextWrapper, so it is checked before unwrapping; otherwise
            // the loop would pass through it.
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Reached when the chain ends at a context that is not a ContextWrapper, or when the given
        // context is null.
        return null;
    }

    /** The activity under the wrappers, or the context itself when there is none. */
    public static Context unwrap(Context context) {
        Activity activity = getActivity(context);
        return activity != null ? activity : context;
    }

    public static Context getViewContext(Context context) {
        return unwrap(context);
    }
}
