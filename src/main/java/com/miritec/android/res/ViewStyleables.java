/*
 * Re-exports the declare-styleable attribute arrays of the custom views under their R names,
 * nested in Styleable the way R nests them.
 */
package com.miritec.android.res;

import com.belroria.android.c.R;

/**
 * The custom views' attribute sets, as R names them.
 */
public final class ViewStyleables {

    private ViewStyleables() {
    }

    public static final class Styleable {
        /**
         * Each array is what a view passes to obtainStyledAttributes; the position of each
         * attribute within it comes from R.styleable's View_attribute index constants.
         */
        public static final int[] BatteryDisplayView = R.styleable.BatteryDisplayView;
        public static final int[] CircleIconView = R.styleable.CircleIconView;
        public static final int[] ContactAvatarView = R.styleable.ContactAvatarView;
        public static final int[] GroupAvatarView = R.styleable.GroupAvatarView;
        /** codeLength (int), template (string, e.g. "XXX-XXX"). */
        public static final int[] CodeInputView = R.styleable.CodeInputView;
        /** showLocationSharingOnIcon (boolean, default false). */
        public static final int[] StatefulAvatarView = R.styleable.StatefulAvatarView;

        private Styleable() {
        }
    }
}
