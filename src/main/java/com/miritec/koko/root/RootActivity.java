/*
 * Hosts a Conductor router in the controller container and gives that router first say over back
 * presses. getRouter serves the router to code that only knows BaseActivity.
 */
package com.miritec.koko.root;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.bluelinelabs.conductor.Conductor;
import com.bluelinelabs.conductor.Router;
import com.miritec.koko.R;
import com.miritec.kokocore.conductor.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The root screen of the newer app shell: a toolbar over the container where its screens
 * (Conductor controllers) are pushed.
 */
public class RootActivity extends BaseActivity {
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.controller_container) ViewGroup container;

    private Router router;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);
        // Binding must follow setContentView, because toolbar and container are looked up in the
        // layout inflated just before.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Passing savedInstanceState lets the router restore its controller backstack after the
        // activity is recreated. Until this line router is null, so getRouter answers null before
        // onCreate.
        router = Conductor.attachRouter(this, container, savedInstanceState);
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public void onBackPressed() {
        if (!router.handleBack()) {
            super.onBackPressed();
        }
    }
}
