/*
 * Shows a logout card while the session is blocked. Tapping it runs LogoutAsyncTask, which shows a
 * progress dialog, logs out off the main thread, then opens the intro and finishes the activity.
 * LogoutClickListener is static and reaches the task through the pillar view it holds; the task is
 * an inner class that uses the pillar's mActivity.
 */
package com.miritec.android.ui.map.pillar;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.services.UserService;
import com.miritec.android.map.pillar.PillarView;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;

public class LogoutPillarView extends PillarView {
    private final AppCompatActivity mActivity;

    private View.OnClickListener mLogoutOnClickListener = new LogoutClickListener(this);


    public LogoutPillarView(final AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_logout_view;
    }

    @Override
    public boolean shouldShow() {
        return SessionManager.getInstance(mActivity).isBlocked();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        setOnClickListener(mLogoutOnClickListener);
    }

    @Override
    public int getViewType() {
        return 5;
    }

    public static LogoutPillarView newInstance(final AppCompatActivity activity) {
        return new LogoutPillarView(activity);
    }

    class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialogFragment mProgressFragment;

        @Override
        protected Void doInBackground(final Void... params) {
            // Runs on an AsyncTask background thread, so the logout work here must not touch
            // views.
            UserService.logout(mActivity);
            return null;
        }

        @Override
        protected final void onPostExecute(final Void result) {
            // After logout, opens the intro. The dialog is dismissed before the activity
            // finishes.
            LaunchUtils.startFueFromLaunch(mActivity);
            dismissDialog();
            mActivity.finish();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the dialog is already up
            // while logout runs.
            mProgressFragment = ProgressDialogFragment.newInstance(false);
            mProgressFragment.show(mActivity.getSupportFragmentManager(), null);
        }

        protected void dismissDialog() {
            // Dismissal is skipped when no dialog was created or when the fragment is not resumed.
            if (mProgressFragment != null && mProgressFragment.isResumed()) {
                mProgressFragment.dismiss();
            }
        }
    }

    /**
     * The logout card's tap: logs the user out in the background.
     */
    static class LogoutClickListener implements View.OnClickListener {
        final LogoutPillarView pillarView;

        LogoutClickListener(LogoutPillarView pillarView) {
            this.pillarView = pillarView;
        }

        @Override
        public void onClick(View v) {
            // Each tap builds a fresh task, since one AsyncTask instance can execute only once.
            pillarView.new LogoutAsyncTask().execute();
        }
    }
}
