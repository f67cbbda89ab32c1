/*
 * Hosts a single fragment chosen at run time and sends signed-out users to the intro flow. The
 * static start and createIntent helpers pack the fragment's canonical class name and its argument
 * bundle into an intent for this activity. onCreate and onNewIntent pass that intent through
 * checkStartAuthorization, then load the fragment, or start the intro and finish. On a plain
 * launch they instead refresh features and open the main map when no fragment is present. Between
 * onResume and onPause a receiver keeps the network failure banner in step with CircleManager's
 * update-failed state.
 */
package com.miritec.android.shared.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.DensityUtils;

import java.util.List;

public class MainFragmentActivity extends BaseLife360FragmentActivity {
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    /**
     * Read once in onCreate; when true, onBackPressed does nothing, so the back key cannot leave
     * this screen.
     */
    private static final String EXTRA_DISABLE_BACK_BUTTON = "EXTRA_DISABLE_BACK_BUTTON";

    /**
     * Actions whose broadcasts show or hide the network failure banner.
     */
    private String[] mUpdateArray = new String[]{
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
            ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
            ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED"};

    private PremiumInAppBillingManager mPremiumInAppBillingManager;

    public SessionManager mUserManager;
    public CircleManager mCirclesManager;

    private boolean mDisableBackButton;
    private View mNetworkFailBanner;

    private enum StartMode {
        NORMAL, START_INTRO, START_FRAGMENT
    }

    /**
     * Actions are matched by suffix, so any prefix before .CustomIntent passes. Success or
     * no-change hides the banner. A failure shows it only if CircleManager still reports a failed
     * update, so a stale failure broadcast does not override a later success.
     */
    private final BroadcastReceiver mUpdateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")
                    || action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE")) {
                hideNetworkFailureBanner();
            } else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")
                    && mCirclesManager.hasUpdateFailed()) {
                showNetworkFailureBanner();
            }
        }
    };

    /**
     * Start a MainFragmentActivity for the given Fragment.
     */
    public static void start(Context context, Class<? extends Fragment> fragment,
                             Bundle fragmentArgs) {
        Intent intent = createIntent(context, fragment, fragmentArgs);
        context.startActivity(intent);
    }

    /**
     * Start a MainFragmentActivity for the given Fragment.
     */
    public static void startForResult(Fragment fragment,
                                      Class<? extends Fragment> fragmentClass, Bundle fragmentArgs, int requestCode) {
        Intent intent = createIntent(fragment.getActivity(), fragmentClass,
                fragmentArgs);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Start a MainFragmentActivity for the given Fragment.
     */
    public static void startForResult(FragmentActivity activity,
                                      Class<? extends Fragment> fragment, Bundle fragmentArgs, int requestCode) {
        Intent intent = createIntent(activity, fragment, fragmentArgs);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Intent createIntent(Context context,
                                      Class<? extends Fragment> fragment, Bundle fragmentArgs) {
        String name = fragment.getCanonicalName();
        Intent intent = new Intent(context,
                MainFragmentActivity.class);
        // The canonical name doubles as the action, so intents for different fragment classes
        // differ in action and are not equal under Intent.filterEquals.
        intent.setAction(name);
        intent.putExtra("EXTRA_FRAGMENT_CLASS", name);
        intent.putExtra("EXTRA_BUNDLE", fragmentArgs);
        return intent;
    }

    public static Intent createIntent(Context context,
                                      Class<? extends Fragment> fragment, Bundle fragmentArgs,
                                      boolean disableBackButton) {
        // Builds on the three-argument overload and adds the flag only when true; onCreate reads
        // its absence as false.
        Intent intent = createIntent(context, fragment, fragmentArgs);
        if (disableBackButton) {
            intent.putExtra(EXTRA_DISABLE_BACK_BUTTON, true);
        }
        return intent;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a NORMAL result does nothing here: the current screen stays as it is
        // and features are not refreshed.
        switch (checkStartAuthorization(intent)) {
            case START_FRAGMENT:
                loadFragment(intent);
                break;
            case START_INTRO:
                FueUtils.startIntro((Activity) this);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCirclesManager = CircleManager.getInstance(this);
        mUserManager = SessionManager.getInstance(this);
        mNetworkFailBanner = findViewById(R.id.network_failure_banner);
        Intent intent = getIntent();
        // Only the creating intent sets this flag; onNewIntent never re-reads it, so a later
        // intent cannot change it.
        mDisableBackButton = intent.getBooleanExtra(EXTRA_DISABLE_BACK_BUTTON, false);
        switch (checkStartAuthorization(intent)) {
            case NORMAL:
                // Plain launch by a signed-in user: features are refreshed, and the main map opens
                // only if no fragment is hosted yet.
                Features.update(this, false);
                if (!hasFragment()) {
                    MainMapActivity.startMainMap(this);
                }
                break;
            case START_FRAGMENT:
                loadFragment(intent);
                break;
            case START_INTRO:
                FueUtils.startIntro((Activity) this);
                // Finishing right after starting the intro keeps this activity off the back stack
                // behind it.
                finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!User.isAuthenticated(this)) {
            finish();
        }
        // The banner is synced from CircleManager before the receiver is registered, because
        // broadcasts sent while paused were not received.
        if (mCirclesManager.hasUpdateFailed()) {
            showNetworkFailureBanner();
        } else {
            hideNetworkFailureBanner();
        }
        DensityUtils.registerReceiver(this, mUpdateListener, mUpdateArray);
    }

    @Override
    public void onPause() {
        super.onPause();
        DensityUtils.unregisterReceiver(this, mUpdateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setPremiumInAppBillingManager(PremiumInAppBillingManager premiumInAppBillingManager) {
        this.mPremiumInAppBillingManager = premiumInAppBillingManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 9876 reach the billing manager, and only once one has
        // been set through setPremiumInAppBillingManager.
        if (requestCode == 9876 && mPremiumInAppBillingManager != null) {
            mPremiumInAppBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
    }

    @Override
    public Life360Fragment getDefaultFragment() {
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_container;
    }

    /**
     * True once the base class reports a current fragment; onCreate uses this to decide whether to
     * open the main map.
     */
    protected boolean hasFragment() {
        return getCurrentFragment() != null;
    }

    /**
     * Authentication is checked first, so a signed-out user goes to the intro even if the intent
     * names a fragment. A null intent yields NORMAL for a signed-in user.
     */
    private StartMode checkStartAuthorization(Intent intent) {
        StartMode mode = StartMode.NORMAL;
        if (!User.isAuthenticated(this)) {
            mode = StartMode.START_INTRO;
        } else if (intent != null && intent.hasExtra("EXTRA_FRAGMENT_CLASS")) {
            mode = StartMode.START_FRAGMENT;
        } else if (intent != null && intent.hasExtra("notification")) {
            // The notification bundle is copied onto the activity's stored intent so later
            // getIntent() reads see it. In onCreate the two intents are the same object. The mode
            // stays NORMAL either way.
            getIntent().putExtra("notification", intent.getBundleExtra("notification"));
        }
        return mode;
    }

    /**
     * Shows the network failure banner.
     */
    public void showNetworkFailureBanner() {
        // Uses the view looked up in onCreate; both banner methods are called from mUpdateListener
        // and onResume.
        mNetworkFailBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the network failure banner.
     */
    public void hideNetworkFailureBanner() {
        mNetworkFailBanner.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            // Only the first visible fragment receives the result
            for (Fragment fragment : fragments) {
                // List entries can be null, so each one is checked before isVisible is called.
                if (fragment != null && fragment.isVisible()) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When disabled, super is skipped entirely, so neither the fragment back stack is popped
        // nor the activity finished.
        if (!mDisableBackButton) {
            super.onBackPressed();
        }
    }
}
