/*
 * Wraps libphonenumber with the device's region as the default: getRegionCode picks it from the
 * SIM, the network or the locale, and getCountryCode and parsePhoneNumber build on it. The rest
 * format, validate or strip numbers without looking at the device.
 */
package com.miritec.android.shared.utils;

import android.content.Context;
import android.support.v4.text.BidiFormatter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Phone numbers: the device's region, parsing, formatting and normalizing.
 */
public final class CountryCodeUtils {

    private CountryCodeUtils() {
    }

    /** The region (ISO country code, upper case) of the SIM, the network, or else the locale. */
    public static String getRegionCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony == null ? null : telephony.getSimCountryIso();
        // The network country is tried only when the SIM gives none, e.g. with no SIM inserted.
        if (TextUtils.isEmpty(region) && telephony != null) {
            region = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Telephony gives lower case like "us", but libphonenumber expects "US"; a locale with no
        // country gives "".
        return region.toUpperCase(Locale.US);
    }

    /** The calling code of the device's region, e.g. 1 for "US"; -1 when it is not known. */
    public static int getCountryCode(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getRegionCode(context));
        // libphonenumber answers 0 for an unknown region, such as "", and that is mapped here to
        // -1.
        return code == 0 ? -1 : code;
    }

    /** The number parsed for the device's region; null when it cannot be parsed. */
    public static Phonenumber.PhoneNumber parsePhoneNumber(Context context, String number) {
        try {
            // A number starting with + ignores the default region.
            return PhoneNumberUtil.getInstance().parse(number, getRegionCode(context));
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** Whether the national number is a valid one of the calling code's region, e.g. "2015550123" for 1. */
    public static boolean isValidNumber(String nationalNumber, int countryCode) {
        try {
            Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber().setCountryCode(countryCode)
                    .setNationalNumber(Long.parseLong(normalize(nationalNumber)));
            return PhoneNumberUtil.getInstance().isValidNumber(number);
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** International format, e.g. "+1 555-123-4567". */
    public static String formatPhoneNumber(Phonenumber.PhoneNumber number) {
        return PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String formatNumber(Phonenumber.PhoneNumber number) {
        return formatPhoneNumber(number);
    }

    /** The number kept left to right inside text of either direction. */
    public static String toDisplayString(String formattedNumber) {
        // Uses the default locale's direction as the surrounding context.
        return BidiFormatter.getInstance().unicodeWrap(formattedNumber);
    }

    /** Only the digits of the number. */
    public static String normalize(String number) {
        // Non-ASCII digits such as Arabic-Indic ones become ASCII; everything else is dropped.
        return number == null ? null : PhoneNumberUtil.normalizeDigitsOnly(number);
    }
}
