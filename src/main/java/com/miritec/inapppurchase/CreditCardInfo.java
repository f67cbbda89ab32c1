package com.miritec.inapppurchase;

import com.miritec.android.premium.CheckoutPremiumInfo;

/**
 * The card and plan of a credit card checkout, as PremiumNetworkUtils.creditCardPurchase posts them.
 */
public class CreditCardInfo extends CheckoutPremiumInfo {
}
