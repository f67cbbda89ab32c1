/*
 * Gives pager adapters this activity's support fragment manager, which holds the slides'
 * fragments.
 */
package com.miritec.android.ui;

import android.support.v4.app.FragmentManager;

/**
 * Base of the oldest screens made of slides in a pager: the fragment manager for the pager's
 * pages.
 */
public class BaseSlideActivity extends BaseActivity {

    public FragmentManager getPagerFragmentManager() {
        return getSupportFragmentManager();
    }
}
