/*
 * Each subclass decides how its Router is made; callers reach its screens only through getRouter.
 */
package com.miritec.kokocore.conductor;

import android.support.v7.app.AppCompatActivity;

import com.bluelinelabs.conductor.Router;

/**
 * An activity that shows screens (Conductor controllers) through its router.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public abstract Router getRouter();
}
