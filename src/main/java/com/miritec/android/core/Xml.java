package com.miritec.android.core;

import com.belroria.android.c.R;

/**
 * The preference screens of the oldest screens, by the names that R gives them.
 */
public final class Xml {

    private Xml() {
    }
}
