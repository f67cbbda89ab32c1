/*
 * Lets code reach the AppComponent through the Application; KokoApplication implements it by
 * delegating to its Components.
 */
package com.miritec.koko.dagger;

/**
 * An application that holds the newer app shell's components.
 */
public interface DaggerApp {
    AppComponent appComponent();
}
