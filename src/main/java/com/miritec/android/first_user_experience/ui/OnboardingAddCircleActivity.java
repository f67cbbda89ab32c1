/*
 * Hosts the add-circle fragment in either onboarding mode or normal mode. Onboarding mode hides
 * the action bar and slides in from the bottom. Normal mode shows a titled action bar and
 * suppresses animations. The static helpers build the intent, which carries the onboarding and
 * invitee flags as extras, and apply the matching opening transition. onCreate reads those extras
 * back and passes them to AddCircleFragment. Back and Up close the screen with the reverse
 * transition.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;

public class OnboardingAddCircleActivity extends NewBaseFragmentActivity {
    public static void launchFromMainMap(Activity activity) {
        // Always built in normal mode, without the invitee flag, and handed to
        // MainMapActivity.startWithIntent rather than started directly.
        Intent intent = createIntent(activity, false, false);
        MainMapActivity.startWithIntent(activity, intent);
    }

    public static void start(Activity activity, boolean isOnboarding) {
        activity.startActivity(createIntent(activity, isOnboarding, false));
        // overridePendingTransition must follow startActivity to affect this launch.
        applyTransition(activity, isOnboarding);
    }

    public static void startForResult(Fragment fragment, int requestCode,
                                      boolean isOnboarding, boolean forInvitee) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(),
                isOnboarding, forInvitee), requestCode);
        applyTransition(fragment.getActivity(), isOnboarding);
    }

    public static Intent createIntent(Activity activity, boolean isOnboarding,
                                      boolean forInvitee) {
        Intent intent = new Intent(activity, OnboardingAddCircleActivity.class);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        intent.putExtra("EXTRA_FOR_INVITEE", forInvitee);

        if (!isOnboarding) {
            // Outside onboarding, both this flag and the 0,0 transition in applyTransition keep
            // the screen from animating in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        return intent;
    }

    private static void applyTransition(Activity activity, boolean isOnboarding) {
        if (isOnboarding) {
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_from_top);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public int getLayout() {
        return R.layout.activity_fragment_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as onboarding, so an intent built without createIntent gets the
        // onboarding UI.
        boolean isOnboarding = getIntent().getBooleanExtra("EXTRA_IS_ONBOARDING", true);

        if(isOnboarding) {
            getSupportActionBar().hide();
        }
        else {
            getSupportActionBar().setTitle(getString(R.string.circles_add_title));
        }

        // The fragment is added only when hasFragment reports none, so a recreated activity keeps
        // its restored fragment instead of getting a second one.
        if(!hasFragment()) {
            boolean forInvitee = getIntent().getBooleanExtra("EXTRA_FOR_INVITEE", false);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, AddCircleFragment.newInstance(isOnboarding, forInvitee))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Lets a caller from startForResult tell that Up was pressed rather than a circle
                // being added.
                setResult(RESULT_CANCELED);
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
            // Slides back out the way onboarding slid in: in from the top, out toward the bottom.
            overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_from_bottom);
        }
        else {
            overridePendingTransition(0, 0);
        }
    }
}
