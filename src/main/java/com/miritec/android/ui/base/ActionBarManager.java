/*
 * Moves the support action bar between four states: title only, spinner with drawer indicator,
 * title with back caret, and spinner with back caret. It keeps the drawer helper, the spinner
 * helper and the drawer toggle in step with each state. Each show method starts with
 * mActionBar.c(), turns the spinner on or off through the guarded helpers, and calls
 * supportInvalidateOptionsMenu. onResume and onPause always reach the drawer helper, but reach the
 * spinner helper only while the spinner flag is set.
 */
package com.miritec.android.ui.base;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v7.a.a;
import android.support.v7.a.f;
import android.view.MenuItem;

import com.miritec.android.ui.av;
import com.miritec.android.ui.z;

// Lets drawers and spinners be used on the action bar, potentially concurrently
public class ActionBarManager {
    private final f mActivity;
    private final a mActionBar;
    private final z mDrawerManager;
    private final av mSpinnerManager;
    private final ActionBarDrawerToggle mDrawerToggle;

    /**
     * While true, any options item selection goes to onBackPressed instead of the drawer helper.
     * The caret states set it, showSpinnerHamburger clears it, and showOnlyTitle leaves it as it
     * was.
     */
    private boolean mDoBackPress;
    /**
     * Lets enableSpinner and disableSpinner act only on a real change. It also limits lifecycle
     * forwarding to the spinner helper to the time the spinner is showing.
     */
    private boolean mIsSpinnerShowing = false;

    public ActionBarManager(f activity, int menuId) {
        mActivity = activity;
        mActionBar = mActivity.getSupportActionBar();
        mActionBar.d(0);
        mActionBar.a(android.R.color.transparent);
        mDrawerManager = new z(activity, menuId);
        mSpinnerManager = new av(activity, mActionBar);
        // The toggle is taken from the drawer helper, so indicator and syncState calls here act on
        // that helper's drawer.
        mDrawerToggle = mDrawerManager.i();
        mDoBackPress = false;
    }

    public void onResume() {
        mDrawerManager.c();
        if (mIsSpinnerShowing) mSpinnerManager.a();
    }

    public void onPause() {
        mDrawerManager.d();
        if (mIsSpinnerShowing) mSpinnerManager.b();
    }

    public void hideActionBar() {
        if (mActionBar != null) mActionBar.d();
    }

    public boolean parseOptionsItemSelected(MenuItem item) {
        // On the back path this method always returns true. Otherwise the drawer helper's result
        // is returned as given.
        if (mDoBackPress) mActivity.onBackPressed();
        else return mDrawerManager.a(item);

        return true;
    }

    public boolean isDrawerOpen() {
        return mDrawerManager.e();
    }

    public void closeDrawer() {
        mDrawerManager.f();
    }

    public void disableDrawer() {
        mDrawerManager.a();
    }

    public void showOnlyTitle(String title) {
        mActionBar.c();
        this.disableSpinner();
        mDrawerManager.a();
        this.showTagOnly();
        mActionBar.a(false);
        mActionBar.b(true);
        mActionBar.c(false);
        mActionBar.a(title);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mActivity.supportInvalidateOptionsMenu();
    }

    public void showSpinnerHamburger() {
        mActionBar.c();
        mDoBackPress = false;
        this.enableSpinner();
        mDrawerManager.b();
        mActionBar.d(1);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mActionBar.a(true);
        mActionBar.b(false);
        mActionBar.c(true);
        mActivity.supportInvalidateOptionsMenu();
        mDrawerToggle.syncState();
    }

    public void showActionBarCaret(String title) {
        mActionBar.c();
        mDoBackPress = true;
        this.disableSpinner();
        mDrawerManager.b();
        this.showTagOnly();
        mActionBar.b(true);
        mActionBar.a(true);
        mActionBar.c(true);
        mDrawerToggle.syncState();
        mActionBar.a(title);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mActivity.supportInvalidateOptionsMenu();
    }

    public void showSpinnerCaret(String title) {
        mActionBar.c();
        mDoBackPress = true;
        this.enableSpinner();
        mDrawerManager.b();
        mActionBar.d(1);
        mActionBar.a("");
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mActionBar.b(false);
        mActionBar.a(true);
        mActionBar.c(true);
        mActivity.supportInvalidateOptionsMenu();
        mDrawerToggle.syncState();
    }

    private void showTagOnly() {
        mActionBar.d(8);
    }

    /**
     * The flag guard stops repeated calls from starting the spinner helper twice, and
     * disableSpinner mirrors this for stopping.
     */
    private void enableSpinner() {
        if (!mIsSpinnerShowing) {
            mActionBar.d(1);
            mSpinnerManager.a();
            mIsSpinnerShowing = true;
        }
    }

    private void disableSpinner() {
        if (mIsSpinnerShowing) {
            mSpinnerManager.b();
            mActionBar.d(0);
            mIsSpinnerShowing = false;
        }
    }

}
