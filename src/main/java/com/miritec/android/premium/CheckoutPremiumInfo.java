/*
 * A plain holder with public string fields and no checks; even the expiry month and year are kept
 * as text.
 */
package com.miritec.android.premium;

/**
 * The card and plan of a credit card checkout, as CheckoutPremium.send posts them.
 */
public class CheckoutPremiumInfo {
    public String billing_name;
    public String card_number;
    public String card_exp_month;
    public String card_exp_year;
    /** "month" or "year". */
    public String plan_type;
    public String sku_id;
}
