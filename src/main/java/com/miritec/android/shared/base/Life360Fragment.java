package com.miritec.android.shared.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the screens that MainFragmentActivity hosts as its one fragment.
 */
public abstract class Life360Fragment extends NewBaseFragment {

    /** Opens the fragment in a MainFragmentActivity with the given arguments. */
    public static void start(Context context, Class<? extends Fragment> fragment, Bundle args) {
        MainFragmentActivity.start(context, fragment, args);
    }

    /**
     * Back pressed in the host activity: true when this fragment handled it. The default leaves
     * it to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    /** Closes the screen: the host activity holds only this fragment. */
    protected void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
