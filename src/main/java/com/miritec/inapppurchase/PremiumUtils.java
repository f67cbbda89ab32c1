/*
 * Static helpers for the premium purchase flow: they turn tier strings and SKU ids into tiers and
 * fixed tag strings, choose fallback prices, and convert store price strings to numbers and back
 * into currency text. parseNumberFromPrice is the shared core, and calcYearlySavings,
 * getMonthlyPriceForYearlyPlan and getCurrencyFormattedPrice all build on it and read its -1
 * result as a failed parse. The class keeps no state, so its methods can be called in any order.
 * It also finds the owned product for a circle, finds a member by id, and checks card numbers with
 * the Luhn sum.
 */
package com.miritec.inapppurchase;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.premium.PremiumInAppBillingManager.PremiumTier;
import com.miritec.android.shared.utils.Logger;
import com.miritec.model_store.base.localstore.CircleEntity;
import com.miritec.model_store.base.localstore.MemberEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PremiumUtils {

    private static final String LOG_TAG = "PremiumUtils";

    public static final String DEFAULT_LOCALE = "US";
    public static final String DRIVER_PROTECT_SKU_ID = "4";
    public static final String PLUS2_SKU_ID = "3";
    public static final String PREMIUM_SKU_ID = "1";
    public static final String PLUS_SKU_ID = "2";
    public static final String DRIVER_PROTECT_LITE_SKU_ID = "5";
    public static final int FREE_TRIAL_DAYS = 7;

    protected static final double DRIVER_PROTECT_SKU_DEFAULT_MONTHLY_PRICE = 7.99;
    protected static final double DRIVER_PROTECT_SKU_DEFAULT_YEARLY_PRICE = 69.99;
    protected static final double PLUS2_SKU_DEFAULT_MONTHLY_PRICE = 2.99;
    protected static final double PLUS2_SKU_DEFAULT_YEARLY_PRICE = 24.99;
    protected static final double DRIVER_PROTECT_LITE_SKU_DEFAULT_MONTHLY_PRICE = 4.99;
    protected static final double DRIVER_PROTECT_LITE_SKU_DEFAULT_YEARLY_PRICE = 49.99;

    /**
     * Parses the tier as an integer and maps only 1, 2 and 3 to tiers. Null input, non-numeric
     * text (which is logged and leaves tierNum at 0) and any other number all return null, so "2"
     * gives TIER_2 while "4" or "abc" give null.
     */
    public static PremiumTier tierFromString(String tier) {
        int tierNum = 0;
        if (tier != null) {
            try {
                tierNum = Integer.parseInt(tier);
            } catch (NumberFormatException e) {
                Logger.error(LOG_TAG, "NumberFormatException", e);
            }

            if (tierNum > 0) {
                switch (tierNum) {
                    case 1:
                        return PremiumTier.TIER_1;
                    case 2:
                        return PremiumTier.TIER_2;
                    case 3:
                        return PremiumTier.TIER_3;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first owned entry whose circle id matches, or null when the owned list is
     * missing or nothing matches. TextUtils.equals treats two nulls as equal, so a null circleId
     * matches an entry with no circle id. premiumStatus itself must not be null.
     */
    public static PremiumStatus.Owned getOwnedProduct(PremiumStatus premiumStatus, String circleId) {
        ArrayList<PremiumStatus.Owned> owned = premiumStatus.getOwned();

        if (owned != null) {
            for (PremiumStatus.Owned o : owned) {
                if (TextUtils.equals(o.getCircleId(), circleId)) {
                    return o;
                }
            }
        }

        return null;
    }

    /**
     * TIER_2 gets the driver-protect price, which drops to the lite price (4.99 instead of 7.99)
     * when premiumDpLite is enabled for any circle. Every other tier, null included, gets the
     * PLUS2 monthly price of 2.99.
     */
    public static double getDefaultMonthlyPrice(final PremiumTier premiumTier, final Context context) {
        return premiumTier == PremiumTier.TIER_2 ?
                (Features.isEnabledForAnyCircle(context, "premiumDpLite") ? PremiumUtils.DRIVER_PROTECT_LITE_SKU_DEFAULT_MONTHLY_PRICE : PremiumUtils.DRIVER_PROTECT_SKU_DEFAULT_MONTHLY_PRICE) :
                PremiumUtils.PLUS2_SKU_DEFAULT_MONTHLY_PRICE;
    }

    /**
     * Makes the same choice as getDefaultMonthlyPrice with yearly figures: TIER_2 gives 49.99 with
     * premiumDpLite on and 69.99 with it off, and any other tier gives 24.99.
     */
    public static double getDefaultYearlyPrice(final PremiumTier premiumTier, final Context context) {
        return premiumTier == PremiumTier.TIER_2 ?
                (Features.isEnabledForAnyCircle(context, "premiumDpLite") ? PremiumUtils.DRIVER_PROTECT_LITE_SKU_DEFAULT_YEARLY_PRICE : PremiumUtils.DRIVER_PROTECT_SKU_DEFAULT_YEARLY_PRICE) :
                PremiumUtils.PLUS2_SKU_DEFAULT_YEARLY_PRICE;
    }

    /**
     * An empty or null SKU yields not_premium. A null circle, or a SKU id not listed here such as
     * DRIVER_PROTECT_LITE_SKU_ID, leaves the tag null.
     */
    public static String getPremiumTag(CircleEntity premiumCircle) {
        String premiumTag = null;
        if (premiumCircle != null) {
            String premiumSkuId = premiumCircle.getSkuId();

            if (TextUtils.isEmpty(premiumSkuId)) {
                premiumTag = "not_premium";
            } else if (PremiumUtils.PREMIUM_SKU_ID.equals(premiumSkuId)) {
                premiumTag = "legacy_premium_sku_1";
            } else if (PremiumUtils.PLUS_SKU_ID.equals(premiumSkuId)) {
                premiumTag = "intl_plus_sku_2";
            } else if (PremiumUtils.PLUS2_SKU_ID.equals(premiumSkuId)) {
                premiumTag = "plus_sku_3";
            } else if (PremiumUtils.DRIVER_PROTECT_SKU_ID.equals(premiumSkuId)) {
                premiumTag = "driver_protect_sku_4";
            }
        }
        return premiumTag;
    }

    /**
     * Returns the percent saved by the yearly plan compared with twelve monthly payments, or null
     * if either price fails to parse or is zero. For example, monthly 2.99 and yearly 24.99 give
     * 35.88 a year, and (35.88 - 24.99) / 35.88 * 100 rounds to 30.35. The result is negative when
     * the yearly price exceeds twelve months.
     */
    public static BigDecimal calcYearlySavings(Locale locale, String monthlyPrice, String yearlyPrice) {
        double monthly = parseNumberFromPrice(locale, monthlyPrice);
        double yearly = parseNumberFromPrice(locale, yearlyPrice);

        BigDecimal yearlySavings = null;

        if (monthly > 0 && yearly > 0) {
            double yearlyPriceOptRaw = monthly * 12;
            double savingsPctRaw = ((yearlyPriceOptRaw - yearly) / yearlyPriceOptRaw) * 100;
            // new BigDecimal(double) keeps the full binary expansion of the double, so setScale is
            // the step that cuts it to two places.
            yearlySavings = new BigDecimal(savingsPctRaw)
                    .setScale(2, RoundingMode.HALF_UP);
        }
        return yearlySavings;
    }

    /**
     * Divides the parsed yearly price by 12 and formats the result as currency, so 24.99 becomes
     * 2.0825 and prints as 2.08. Only a failed parse returns null, because the check allows zero.
     */
    public static String getMonthlyPriceForYearlyPlan(Locale locale, String yearlyPrice) {
        String monthlyPrice = null;
        double yearlyPriceForCalculation = parseNumberFromPrice(locale, yearlyPrice);

        if (yearlyPriceForCalculation >= 0) {
            double monthlyUnformattedPrice = yearlyPriceForCalculation / 12;
            NumberFormat numberFormat;
            // yearlyPrice cannot be null here, because a null string parses to -1. Building the
            // locale from the caller's language keeps language-specific formatting while the US
            // country fixes the dollar currency.
            if (yearlyPrice.contains("$") || yearlyPrice.contains("USD")) {
                // Dollar prices are formatted with the US country
                numberFormat = NumberFormat.getCurrencyInstance(new Locale(locale.getLanguage(), PremiumUtils.DEFAULT_LOCALE));
            } else {
                numberFormat = NumberFormat.getCurrencyInstance(locale);
            }
            // This keeps whole amounts such as 24 printing as 24.00, even for currencies whose
            // formatter defaults to fewer decimals.
            numberFormat.setMinimumFractionDigits(2);
            monthlyPrice = numberFormat.format(monthlyUnformattedPrice);
        }
        return monthlyPrice;
    }

    /**
     * Reformats a store price string with the same parse and dollar-locale choice as
     * getMonthlyPriceForYearlyPlan, without dividing. Returns null when parsing fails.
     */
    public static String getCurrencyFormattedPrice(Locale locale, String priceString) {
        String price = null;
        double priceForCalculations = parseNumberFromPrice(locale, priceString);
        if (priceForCalculations >= 0) {
            NumberFormat numberFormat;
            if (priceString.contains("$") || priceString.contains("USD")) {
                // Dollar prices are formatted with the US country
                numberFormat = NumberFormat.getCurrencyInstance(new Locale(locale.getLanguage(), PremiumUtils.DEFAULT_LOCALE));
            } else {
                numberFormat = NumberFormat.getCurrencyInstance(locale);
            }
            numberFormat.setMinimumFractionDigits(2);
            price = numberFormat.format(priceForCalculations);
        }
        return price;
    }

    /**
     * Returns the price as a number, or -1 when the locale or string is null or both parse
     * attempts fail. It first tries the currency format of the locale. If that fails, it strips
     * dollar markers, the currency symbol in the default locale and in the given one, and spaces,
     * then turns commas into dots and parses with a US number format. For example, "US$ 4,99"
     * becomes "4.99", which parses to 4.99. NumberFormat.parse reads the leading number and
     * ignores any trailing text.
     */
    public static double parseNumberFromPrice(Locale locale, String priceString) {
        double number = -1;

        if (locale != null && priceString != null) {

            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
            numberFormat.setMinimumFractionDigits(2);

            Number num;
            try {
                num = numberFormat.parse(priceString);
            } catch (ParseException parseException) {
                // try to manually strip formatting
                priceString = priceString.replace("$", "");
                priceString = priceString.replace("USD", "");
                // USD must be removed before US, because removing US first would turn "USD" into a
                // stray "D" and the parse would fail.
                priceString = priceString.replace("US", "");
                priceString = priceString.replace(numberFormat.getCurrency().getSymbol(), "");
                priceString = priceString.replace(numberFormat.getCurrency().getSymbol(locale), "");
                priceString = priceString.replace(" ", "");
                priceString = priceString.replace(",", ".");
                // The US number format uses the dot as its decimal separator, which matches the
                // comma-to-dot step above.
                numberFormat = NumberFormat.getNumberInstance(new Locale("en", "US"));
                numberFormat.setMinimumFractionDigits(2);
                try {
                    num = numberFormat.parse(priceString);
                } catch (ParseException e) {
                    return number;
                }
            }
            number = num.doubleValue();
        }
        return number;
    }

    /**
     * Scans the list in order and returns the first member whose id value equals memberId, or
     * null. memberEntities must not be null, and a null memberId never matches because equals is
     * called on the stored id.
     */
    public static MemberEntity getMemberOfCircle(String memberId, List<MemberEntity> memberEntities) {
        MemberEntity circleMember = null;
        for (MemberEntity memberEntity : memberEntities) {
            if (memberEntity.getId().getValue().equals(memberId)) {
                circleMember = memberEntity;
                break;
            }
        }
        return circleMember;
    }

    /**
     * Validates the card number with the Luhn checksum.
     *
     * @param cardNumber the credit card number the user entered in the form
     * @return if the card number is valid
     */
    public static boolean validCreditCardNumber(String cardNumber) {
        int sum = 0;
        boolean alternate = false;
        // Walks from the rightmost character and skips non-digits such as spaces or dashes,
        // doubling every second digit. A doubled value over 9 becomes (n % 10) + 1, the same as
        // adding its digits, so 8 doubles to 16 and counts as 7.
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            if (Character.isDigit(cardNumber.charAt(i))) {
                int n = Integer.parseInt(cardNumber.substring(i, i + 1));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }
        }
        // The number passes only when the total is a multiple of 10. For example, 79927398713 sums
        // to 70 and passes.
        return (sum % 10 == 0);
    }
}
