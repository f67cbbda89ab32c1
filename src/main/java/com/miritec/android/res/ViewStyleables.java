package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The custom views' attribute sets, as R names them.
 */
public final class ViewStyleables {

    private ViewStyleables() {
    }

    public static final class Styleable {
        public static final int[] BatteryDisplayView = R.styleable.BatteryDisplayView;
        /** codeLength (int), template (string, e.g. "XXX-XXX"). */
        public static final int[] CodeInputView = R.styleable.CodeInputView;

        private Styleable() {
        }
    }
}
