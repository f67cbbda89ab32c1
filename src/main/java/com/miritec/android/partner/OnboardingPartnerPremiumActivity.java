/*
 * Full-screen screen that hosts PartnerPremiumFragment in a generic fragment container with the
 * action bar hidden, entered with a slide from the right and left with the mirror slide.
 */
package com.miritec.android.partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class OnboardingPartnerPremiumActivity extends NewBaseFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, OnboardingPartnerPremiumActivity.class);
    }

    /**
     * Use this rather than createIntent alone to get the right-to-left entry transition.
     */
    public static void start(Activity activity) {
        activity.startActivity(createIntent(activity));
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Adds the fragment only when hasFragment is false, so recreation does not add a second
        // copy.
        if (!hasFragment()) {
            PartnerPremiumFragment fragment = PartnerPremiumFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        // Mirrors the transition used in start.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
