/*
 * Extends the app's CheckoutPremium, whose nested types such as PlanType and CheckoutCredentials
 * are reached through it, and adds two types of its own. InAppCheckoutCredentials only forwards
 * its five values to CheckoutCredentials. CreditCardPurchaseInfo is an immutable bundle of what a
 * card offer carries.
 */
package com.miritec.inapppurchase;

import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;

/**
 * The module's checkout types: the app's plans (PlanType) and stored purchase credentials, and the
 * details a credit card checkout is started with.
 */
public class CheckoutPremium extends com.miritec.android.premium.CheckoutPremium {

    /** An in-app purchase kept for a later verification. */
    public static class InAppCheckoutCredentials extends CheckoutCredentials {
        public InAppCheckoutCredentials(String circleId, String planType, String productId, String skuId, String purchaseToken) {
            // The argument order must match CheckoutCredentials: circle, plan type, product, SKU,
            // then the purchase token.
            super(circleId, planType, productId, skuId, purchaseToken);
        }
    }

    /** What a card checkout offers: the plan, the SKU, its prices, trial days and price locale. */
    public static class CreditCardPurchaseInfo {
        /**
         * All fields are fixed at construction; the prices are kept as the strings given, not
         * parsed.
         */
        private final PlanType planType;
        private final String skuId;
        private final String monthPrice;
        private final String yearPrice;
        private final PremiumTier premiumTier;
        /**
         * Trial lengths in days for the monthly and the yearly plan, kept apart so each plan has
         * its own.
         */
        private final int monthTrialDays;
        private final int yearTrialDays;
        private final String locale;

        public CreditCardPurchaseInfo(PlanType planType, String skuId, String monthPrice, String yearPrice,
                PremiumTier premiumTier, int monthTrialDays, int yearTrialDays, String locale) {
            this.planType = planType;
            this.skuId = skuId;
            this.monthPrice = monthPrice;
            this.yearPrice = yearPrice;
            this.premiumTier = premiumTier;
            this.monthTrialDays = monthTrialDays;
            this.yearTrialDays = yearTrialDays;
            this.locale = locale;
        }

        public String getSkuId() {
            return skuId;
        }
    }
}
