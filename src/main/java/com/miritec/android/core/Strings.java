/*
 * Makes the res strings reachable from the core package by inheriting their static members, and
 * the private constructor means the class is never instantiated.
 */
package com.miritec.android.core;

/**
 * The same strings as {@link com.miritec.android.res.Strings}, under the name that the settings screens import.
 */
public final class Strings extends com.miritec.android.res.Strings {

    private Strings() {
    }
}
