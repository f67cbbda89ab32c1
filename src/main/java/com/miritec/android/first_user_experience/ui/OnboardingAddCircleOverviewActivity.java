/*
 * Hosts the add-circle overview fragment and decides, through launch, whether that overview or the
 * add-circle screen is shown. Extras carry the onboarding, came-from-progress-screen and invitee
 * flags. onCreate uses them to set up the action bar and the fragment, and onBackPressed uses them
 * to pick the closing animation. Normal mode shows a titled action bar and has no transitions.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.shared.base.NewBaseFragmentActivity;

public class OnboardingAddCircleOverviewActivity extends NewBaseFragmentActivity {
    public static void launch(Activity activity) {
        // With fewer than 2 circles the overview opens; with 2 or more the user goes straight to
        // OnboardingAddCircleActivity, also in normal mode.
        if(CircleManager.getInstance(activity).getCircles().size() < 2) {
            activity.startActivity(createIntent(activity, false, false, false));
        }
        else {
            OnboardingAddCircleActivity.start(activity, false);
        }
    }

    private static Intent createIntent(Context context, boolean isOnboarding,
                                       boolean fromProgressScreen, boolean forInvitee) {
        Intent intent = new Intent(context, OnboardingAddCircleOverviewActivity.class);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        intent.putExtra("EXTRA_FROM_PROGRESS_SCREEN", fromProgressScreen);
        intent.putExtra("EXTRA_FOR_INVITEE", forInvitee);

        // Matches the 0,0 transitions used on close, so normal mode never animates.
        if (!isOnboarding) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isOnboarding = getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true);
        if(isOnboarding) {
            getSupportActionBar().hide();
        }
        else {
            getSupportActionBar().setTitle(getString(R.string.circles_add_title));
        }

        // Only adds the fragment when hasFragment reports none, so recreation keeps the restored
        // one.
        if(!hasFragment()) {
            boolean forInvitee = getIntent().getBooleanExtra("EXTRA_FOR_INVITEE", false);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, AddCircleOverviewFragment.newInstance(isOnboarding, forInvitee))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Unlike OnboardingAddCircleActivity, Up sets no result here.
                finish();
                overridePendingTransition(0, 0);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true)) {
            // Arrival from the progress screen closes with a right-to-left slide; otherwise the
            // slide runs left to right.
            if(getIntent().getBooleanExtra("EXTRA_FROM_PROGRESS_SCREEN", false)) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            else {
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        else {
            overridePendingTransition(0, 0);
        }
    }
}
