/*
 * Empty subclass, so the inherited view ids can be reached under this package.
 */
package com.miritec.android.core;

/**
 * The same view ids as {@link com.miritec.android.res.Ids}, under the name that the settings screens import.
 */
public final class Ids extends com.miritec.android.res.Ids {

    private Ids() {
    }
}
