/*
 * Calls KeyboardUtils on the activity's promoCodeEditText each time it runs, and holds no state of
 * its own besides the activity.
 */
package com.miritec.android.ui.promo_codes;

import com.miritec.android.utils.KeyboardUtils;

/**
 * Opens the keyboard on the code field once it is laid out.
 */
class ShowKeyboardRunnable implements Runnable {
    private final PromoCodeEntryActivity activity;

    ShowKeyboardRunnable(PromoCodeEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        KeyboardUtils.showKeyboard(activity.promoCodeEditText);
    }
}
