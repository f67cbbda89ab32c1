package com.miritec.android.shared.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.shared.utils.DensityUtils;

/**
 * Base fragment that listens for its action broadcasts while resumed.
 */
public abstract class NewBaseFragment extends Fragment {
    protected FragmentActivity mActivity;
    protected CircleManager mCirclesManager;
    protected SessionManager mUserManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        mActivity = (FragmentActivity) activity;
        mCirclesManager = CircleManager.getInstance(activity);
        mUserManager = SessionManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered from onResume to onPause only. Broadcasts sent while paused never reach
        // invalidateData, so state that can change meanwhile needs refreshing on resume.
        DensityUtils.registerReceiver(mActivity, mReceiver, getActionListenerList());
    }

    @Override
    public void onPause() {
        super.onPause();
        DensityUtils.unregisterReceiver(mActivity, mReceiver);
    }

    /**
     * The list of actions to receive broadcasts for while this fragment is
     * resumed.
     */
    protected abstract String[] getActionListenerList();

    /**
     * Subclasses should override this method to ensure any data is refreshed
     * that might possibly have changed.
     */
    protected abstract void invalidateData(Intent intent);

    /**
     * Forwards every received broadcast to invalidateData.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateData(intent);
        }
    };

    protected CircleManager getCirclesManager() {
        return mCirclesManager;
    }

    protected SessionManager getUserManager() {
        return mUserManager;
    }
}
