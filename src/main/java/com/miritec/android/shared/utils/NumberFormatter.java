/*
 * Formats an amount with a new currency NumberFormat for the given locale, optionally with no
 * fraction digits.
 */
package com.miritec.android.shared.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Money amounts as text in a locale's currency.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /** For example 100 in Locale.US gives "$100.00", or "$100" with wholeUnits. */
    public static String format(float amount, Locale locale, boolean wholeUnits) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        if (wholeUnits) {
            // Rounding follows NumberFormat's default half-even mode, so 12.5 in Locale.US with
            // wholeUnits gives "$12", while 13.5 gives "$14".
            format.setMaximumFractionDigits(0);
        }
        return format.format(amount);
    }
}
