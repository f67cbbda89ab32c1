/*
 * Gson target for the purchase JSON that exposes only the payload and the token, through read-only
 * getters.
 */
package com.miritec.android.core.models.gson;

/**
 * The INAPP_PURCHASE_DATA JSON that Play returns for a purchase.
 */
public class InAppBillingPurchaseData {
    /** What the app passed with the buy intent, to tell its own purchases. */
    private String developerPayload;
    /** The token the server validates the purchase with. */
    private String purchaseToken;

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
