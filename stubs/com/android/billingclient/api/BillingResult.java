// Stand-in for the Play Billing library (not served by any registry): the outcome of a billing
// call (0 = OK).
package com.android.billingclient.api;

/**
 * No debug message, unlike Play Billing's.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
