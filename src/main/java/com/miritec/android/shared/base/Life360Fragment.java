package com.miritec.android.shared.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.miritec.android.shared.utils.Analytics;

/**
 * Fragment of the app's activities (NewBaseFragmentActivity), shown by MainFragmentActivity.
 */
public abstract class Life360Fragment extends NewBaseFragment {
    private static final String EXTRA_ONE_SHOT_METRIC = "EXTRA_ONE_SHOT_METRIC";

    /** The host, typed so the action bar can be reached (hides NewBaseFragment's field). */
    protected NewBaseFragmentActivity mActivity;

    /** Shows the fragment in its own MainFragmentActivity. */
    public static void start(Context context, Class<? extends Fragment> fragment, Bundle args) {
        MainFragmentActivity.start(context, fragment, args);
    }

    /** Marks the arguments with a metric to send once, when the fragment is first shown. */
    public static void bundleOneShotMetric(Bundle args, String metric) {
        args.putString(EXTRA_ONE_SHOT_METRIC, metric);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getArguments() != null && getArguments().containsKey(EXTRA_ONE_SHOT_METRIC)) {
            Analytics.track(getArguments().getString(EXTRA_ONE_SHOT_METRIC));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (NewBaseFragmentActivity) activity;
    }

    /** True when the fragment handled the back press; the host then does nothing more. */
    public boolean onBackPressed() {
        return false;
    }

    /** Closes the screen: the host activity shows only this fragment. */
    protected void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
