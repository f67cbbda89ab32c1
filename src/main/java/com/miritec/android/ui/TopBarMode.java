/*
 * Lists the modes TitleBar can store; NONE, the only value, is also TitleBar's default.
 */
package com.miritec.android.ui;

/**
 * What the top bar of the oldest screens offers besides its title: NONE, only the title and the
 * buttons a screen adds.
 */
public enum TopBarMode {
    NONE
}
