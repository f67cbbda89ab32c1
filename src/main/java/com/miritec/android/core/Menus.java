/*
 * Copies one menu id from R into a constant under this package.
 */
package com.miritec.android.core;

import com.belroria.android.c.R;

/**
 * The menus of the oldest screens, by the names that R gives them.
 */
public final class Menus {
    public static final int settings_family = R.menu.settings_family;

    private Menus() {
    }
}
