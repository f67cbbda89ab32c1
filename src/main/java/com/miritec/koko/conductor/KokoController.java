/*
 * A base for Conductor controllers that adds no-op hooks. onAttach(BaseActivity) runs through
 * attachBaseActivity, and onDetach() runs after Controller's own onDetach(View).
 */
package com.miritec.koko.conductor;

import android.os.Bundle;
import android.view.View;

import com.bluelinelabs.conductor.Controller;
import com.miritec.kokocore.conductor.BaseActivity;

/**
 * A screen of the newer app shell. Before making its view, a screen takes what it needs from its
 * activity (attachBaseActivity calls onAttach); onDetach runs when its view leaves the window.
 */
public abstract class KokoController extends Controller {

    protected KokoController() {
    }

    protected KokoController(Bundle args) {
        // Controller keeps the bundle and returns it from getArgs().
        super(args);
    }

    public void onAttach(BaseActivity activity) {
    }

    protected void attachBaseActivity(BaseActivity activity) {
        onAttach(activity);
    }

    protected void onDetach() {
    }

    @Override
    protected void onDetach(View view) {
        // A subclass that overrides onDetach(View) must call super, or onDetach() no longer runs.
        super.onDetach(view);
        onDetach();
    }
}
