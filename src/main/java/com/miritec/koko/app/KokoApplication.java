/*
 * Runs once per process as the Android Application. onCreate registers the nudge classes with
 * NudgeService before any screen runs. The Components made with the application hand out the
 * AppComponent that callers reach through DaggerApp's appComponent().
 */
package com.miritec.koko.app;

import android.app.Application;

import com.miritec.koko.dagger.AppComponent;
import com.miritec.koko.dagger.Components;
import com.miritec.koko.dagger.DaggerApp;
import com.miritec.android.ui.nudges.ActivateNudge;
import com.miritec.android.ui.nudges.AvatarConsecutiveActionNudge;
import com.miritec.android.ui.nudges.FirstPlaceNudge;
import com.miritec.android.ui.nudges.InviteNudge;
import com.miritec.android.ui.nudges.PremiumAdvisorNudge;
import com.miritec.android.ui.nudges.PremiumHistoryNudge;
import com.miritec.android.ui.nudges.PremiumPlacesNudge;
import com.miritec.android.ui.nudges.SecondPlaceNudge;
import com.miritec.utils360.Nudge;
import com.miritec.utils360.NudgeService;

import java.util.Arrays;

/**
 * The application: it holds the newer app shell's components and sets up, once per process, what
 * every part of the app may need before any of them starts.
 */
public class KokoApplication extends Application implements DaggerApp {
    /**
     * Created with the application and kept for the process's life; its AppComponent is made on
     * first request and can be dropped by reset.
     */
    private final Components components = new Components();

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's nudges, which the nudge timer's alarm runs through NudgeService.
        NudgeService.registerNudgeClasses(Arrays.<Class<? extends Nudge>>asList(
                InviteNudge.class, ActivateNudge.class, AvatarConsecutiveActionNudge.class,
                FirstPlaceNudge.class, SecondPlaceNudge.class, PremiumPlacesNudge.class,
                PremiumHistoryNudge.class, PremiumAdvisorNudge.class));
    }

    public Components getComponents() {
        return components;
    }

    @Override
    public AppComponent appComponent() {
        // Delegates to components, so after components.reset() the next call builds a new
        // AppComponent, and the screens' components held in the old one are gone.
        return components.appComponent();
    }
}
