/*
 * Keeps the calling code as an int and the digits in an EditText, and tells one listener about
 * each change. Typing reports the number alone, while setting a code, picking a country or
 * entering an international number reports a country change. Regions and codes come from
 * libphonenumber, and the label shows a flag built from the region code. The country picker needs
 * setActivity to have been called first.
 */
package com.miritec.android.shared.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CountryCodeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A phone number field: the country's flag and calling code (a tap picks another country), the
 * national number, and an arrow to go on.
 */
public class PhoneEntryFlagView extends LinearLayout {
    public interface OnNumberChangedListener {
        /** countrySpans: the country changed too. */
        void onNumberChanged(boolean countrySpans, int country, String nationalNumber);
    }

    private final TextView countryText;
    private final EditText numberText;
    private final View nextArrow;
    private OnNumberChangedListener listener;
    private Activity activity;
    /**
     * Starts at code 1 until a caller or the user picks another.
     */
    private int countryCode = 1;

    public PhoneEntryFlagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.phone_entry_flag_view, this, true);
        countryText = (TextView) findViewById(R.id.country_code_text);
        numberText = (EditText) findViewById(R.id.phone_number_edit_text);
        nextArrow = findViewById(R.id.next_arrow);
        // The label is drawn before any listener can exist, so the initial state is never
        // reported.
        showCountry();
        numberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the setText in setNationalNumber, reports with
                // countrySpans false.
                notifyChanged(false);
            }
        });
        countryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCountry();
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnNumberChangedListener(OnNumberChangedListener listener) {
        this.listener = listener;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
        showCountry();
        // Reports with countrySpans true even when the code is unchanged.
        notifyChanged(true);
    }

    /** The country of the region (ISO code, e.g. "DE"); unknown regions leave it as it is. */
    public void setupCountryLayout(String regionCode) {
        // libphonenumber gives 0 for a region it does not know, which is skipped, so no listener
        // call happens then.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
        if (code != 0) {
            setCountryCode(code);
        }
    }

    /** The digits entered. */
    public String getNationalNumber() {
        // The raw field text goes through CountryCodeUtils.normalize before it is returned or
        // reported.
        return CountryCodeUtils.normalize(numberText.getText().toString());
    }

    /** Sets the number; one in international form ("+1...") also sets the country. */
    public void setNationalNumber(String number) {
        if (number != null && number.startsWith("+")) {
            try {
                // A null default region works here only because the leading plus carries the
                // country; "+4930123456" sets code 49 and leaves "30123456".
                Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, null);
                // setCountryCode notifies before the text changes, so the listener first hears the
                // new code with the old digits, then again with the new ones.
                setCountryCode(parsed.getCountryCode());
                number = String.valueOf(parsed.getNationalNumber());
            } catch (NumberParseException e) {
                // kept as typed
            }
        }
        numberText.setText(number);
        // Puts the cursor after the last digit.
        numberText.setSelection(numberText.getText().length());
    }

    public boolean isPhoneNumberValid() {
        // Checked against the current code, so the same digits can be valid for one country and
        // invalid for another.
        return CountryCodeUtils.isValidNumber(getNationalNumber(), countryCode);
    }

    public void setNextArrowListener(OnClickListener listener) {
        nextArrow.setOnClickListener(listener);
    }

    public void setNextArrowVisibility(boolean visible) {
        nextArrow.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPhoneFieldFocusListener(OnFocusChangeListener listener) {
        numberText.setOnFocusChangeListener(listener);
    }

    public void clearPhoneFieldFocus() {
        numberText.clearFocus();
    }

    public void showSoftKeyboard() {
        BatteryUtils.showKeyboard(numberText);
    }

    private void notifyChanged(boolean countryChanged) {
        if (listener != null) {
            listener.onNumberChanged(countryChanged, countryCode, getNationalNumber());
        }
    }

    /** The region's flag (its two regional indicator letters) and the calling code. */
    private void showCountry() {
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
        StringBuilder label = new StringBuilder();
        // A region code that is not two letters gets only the calling code.
        if (region.length() == 2 && Character.isLetter(region.charAt(0))) {
            for (char letter : region.toCharArray()) {
                // Each letter maps to its regional indicator symbol, and a pair of these displays
                // as a flag: "US" gives U+1F1FA U+1F1F8.
                label.appendCodePoint(0x1F1E6 + letter - 'A');
            }
            label.append(' ');
        }
        countryText.setText(label.append('+').append(countryCode));
    }

    private void pickCountry() {
        // Without an activity there is no window for the dialog, so a tap does nothing.
        if (activity == null) {
            return;
        }
        // The TreeSet sorts regions by code, not by display name, and list indexes match the
        // dialog rows.
        final List<String> regions = new ArrayList<>(new TreeSet<>(PhoneNumberUtil.getInstance().getSupportedRegions()));
        String[] names = new String[regions.size()];
        for (int i = 0; i < names.length; i++) {
            // Country names are in the device's default language, each followed by its calling
            // code.
            names[i] = new Locale("", regions.get(i)).getDisplayCountry() + " +"
                    + PhoneNumberUtil.getInstance().getCountryCodeForRegion(regions.get(i));
        }
        new AlertDialog.Builder(activity).setTitle(R.string.select_country)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the calling code is kept, so a region that shares its code shows
                        // whichever flag getRegionCodeForCountryCode gives for that code.
                        setupCountryLayout(regions.get(which));
                    }
                }).show();
    }
}
