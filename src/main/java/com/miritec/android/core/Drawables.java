/*
 * Empty subclass, so the inherited drawable ids can be reached under this package.
 */
package com.miritec.android.core;

/**
 * The same drawables as {@link com.miritec.android.res.Drawables}, under the name that the settings screens import.
 */
public final class Drawables extends com.miritec.android.res.Drawables {

    private Drawables() {
    }
}
