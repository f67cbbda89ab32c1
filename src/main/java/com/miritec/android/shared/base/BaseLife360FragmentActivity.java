/*
 * A base activity that shows one fragment in R.id.fragment and lets that fragment handle back
 * presses first. loadFragment instantiates the class named in the intent, with the bundle as
 * arguments, or else uses getDefaultFragment, and replaces whatever was shown. onBackPressed asks
 * the current fragment before the activity's own handling runs.
 */
package com.miritec.android.shared.base;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.belroria.android.c.R;

/**
 * Activity showing one fragment in R.id.fragment: the class its start intent names under
 * EXTRA_FRAGMENT_CLASS (with EXTRA_BUNDLE as arguments), else its default fragment.
 */
public abstract class BaseLife360FragmentActivity extends NewBaseFragmentActivity {

    /** The fragment shown when the intent names none; null for none. */
    public abstract Life360Fragment getDefaultFragment();

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Replaces the shown fragment with the one the intent names. */
    protected void loadFragment(Intent intent) {
        String name = intent.getStringExtra("EXTRA_FRAGMENT_CLASS");
        Fragment fragment = name != null
                ? Fragment.instantiate(this, name, intent.getBundleExtra("EXTRA_BUNDLE"))
                : getDefaultFragment();
        if (fragment != null) {
            // commit runs asynchronously, so getCurrentFragment can still return the old fragment
            // right after this call.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }

    /** The shown Life360Fragment handles back first. */
    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // Hosted fragments of other types never see the back press.
        if (!(fragment instanceof Life360Fragment) || !((Life360Fragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
