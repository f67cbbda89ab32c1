/*
 * Lazily makes one AppComponent and returns it on every call until reset() nulls it; the next call
 * then builds a fresh one.
 */
package com.miritec.koko.dagger;

/**
 * The application's components: reset() drops them all, so that the next screen starts afresh.
 */
public class Components {
    private AppComponent appComponent;

    public AppComponent appComponent() {
        if (appComponent == null) {
            appComponent = new AppComponent();
        }
        return appComponent;
    }

    public void reset() {
        appComponent = null;
    }
}
