/*
 * Empty subclass, so the inherited layout ids can be reached under this package.
 */
package com.miritec.android.core;

/**
 * The same layouts as {@link com.miritec.android.res.Layout}, under the name that the settings screens import.
 */
public final class Layout extends com.miritec.android.res.Layout {

    private Layout() {
    }
}
