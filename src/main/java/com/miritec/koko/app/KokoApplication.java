package com.miritec.koko.app;

import android.app.Application;

import com.miritec.koko.dagger.AppComponent;
import com.miritec.koko.dagger.Components;
import com.miritec.koko.dagger.DaggerApp;
import com.miritec.utils360.Nudge;
import com.miritec.utils360.NudgeService;

import java.util.Collections;

/**
 * The application: it holds the newer app shell's components and sets up, once per process, what
 * every part of the app may need before any of them starts.
 */
public class KokoApplication extends Application implements DaggerApp {
    private final Components components = new Components();

    @Override
    public void onCreate() {
        super.onCreate();
        // The app's nudges; none of them is built yet.
        NudgeService.registerNudgeClasses(Collections.<Class<? extends Nudge>>emptyList());
    }

    public Components getComponents() {
        return components;
    }

    @Override
    public AppComponent appComponent() {
        return components.appComponent();
    }
}
