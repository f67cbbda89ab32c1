/*
 * Looks up the Conductor Router for a view: it finds the activity behind the view's context and,
 * when that activity is a BaseActivity, asks it for its router.
 */
package com.miritec.koko.navigation;

import android.app.Activity;
import android.view.View;

import com.bluelinelabs.conductor.Router;
import com.miritec.koko.base_ui.ContextUtils;
import com.miritec.kokocore.conductor.BaseActivity;

/**
 * Finds the router that shows a view's screen: the one of the activity the view is in.
 */
public final class RouterFinder {
    private RouterFinder() {
    }

    /** Null when the view is not in an activity that hosts screens. */
    public static Router findRouter(View view) {
        Activity activity = ContextUtils.getActivity(view.getContext());
        // instanceof is false for a null activity, so a view outside any activity also yields
        // null.
        return activity instanceof BaseActivity ? ((BaseActivity) activity).getRouter() : null;
    }
}
