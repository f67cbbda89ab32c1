/*
 * An entry activity with no screen of its own. onCreate records the launch time, makes sure the
 * feature flags are set up, routes by sign-in state, and then finishes, so it leaves nothing in
 * the back stack.
 */
package com.miritec.android.shared.base;

import android.app.Activity;
import android.os.Bundle;

import com.miritec.account.BranchStartMode;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.shared.ui.MainMapActivity;

import org.json.JSONObject;

/**
 * The app's start (MAIN/LAUNCHER): sets up what the app needs, then opens the intro for a
 * signed-out user and the main map for a signed-in one, and closes.
 */
public class LauncherActivity extends Activity {
    /** When the app was last launched; -1 once the map has logged its load time. */
    public static long sLaunchStartTime = -1;

    public enum StartMode {
        NORMAL, START_INTRO;

        public BranchStartMode toBranchStartMode() {
            // Each constant maps to the BranchStartMode constant of the same name.
            return this == NORMAL ? BranchStartMode.NORMAL : BranchStartMode.START_INTRO;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set on every launch and replaces any earlier value.
        sLaunchStartTime = System.currentTimeMillis();
        if (!Features.isInitialized(this)) {
            // Loads the stored flags, or fetches them when none are stored.
            Features.initialize(this, new JSONObject());
        }
        if (getStartMode() == StartMode.START_INTRO) {
            FueUtils.startIntro(this);
        } else if (Features.isEnabledForAnyCircle(this, "koko")) {
            startActivity(MainMapActivity.createRootIntent(this));
        } else {
            MainMapActivity.startMainMap(this);
        }
        finish();
    }

    private StartMode getStartMode() {
        // Any user that User.isAuthenticated rejects goes to the intro.
        return User.isAuthenticated(this) ? StartMode.NORMAL : StartMode.START_INTRO;
    }
}
