/*
 * Shows the selected country's phone calling code as clickable text and lets the user change it
 * through a list dialog. Each constructor calls initialize, which builds the dialog around a
 * CountryCodeAdapter that reports picks back through onCountryCodeSelected, and then preselects
 * the device's region. A pick from the list, setRegionCode and setCountryCode all end in
 * updateCountry, which keeps countryCodeSet and the shown text in step. The getters read from that
 * set.
 */
package com.miritec.android.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.miritec.android.core.models.gson.CountryCodeAdapter;
import com.miritec.android.core.models.gson.CountryCodeAdapter.CountryCodeSet;
import com.miritec.android.shared.utils.CountryCodeUtils;

/**
 * Wrapper around TextView for selecting country code
 */
public class CountryCodeSelectorWidget extends TextView implements CountryCodeAdapter.CountryCodeSelectedListener {
    /**
     * Created once in initialize and reused for every click; it holds the country list.
     */
    private Dialog dialog;
    /**
     * Current selection, null until updateCountry accepts a region and code; while it is null the
     * getters return 0 or null.
     */
    private CountryCodeSet countryCodeSet;
    /**
     * Read only inside updateCountry, so changing it does not redraw text already shown; it takes
     * effect on the next update. Text set during construction therefore uses the "+ N" form.
     */
    private boolean showRegionCode;

    /**
     * UI listener for the country and country code display text view.
     */
    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.show();
        }
    };

    public CountryCodeSelectorWidget(Context context) {
        super(context);
        initialize();
    }

    public CountryCodeSelectorWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CountryCodeSelectorWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CountryCodeSelectorWidget(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Initialize the fields
     */
    private void initialize() {
        // The adapter gets this widget as its listener, so a row tap comes back through
        // onCountryCodeSelected.
        CountryCodeAdapter adapter = new CountryCodeAdapter(getContext(), this);
        dialog = createDialog(adapter);
        setOnClickListener(onClickListener);
        // If libphonenumber has no calling code for this region, the code is 0 and updateCountry
        // leaves selection and text unset.
        setRegionCode(CountryCodeUtils.getRegionCode(getContext()));
    }

    private Dialog createDialog(CountryCodeAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.country_chooser, null, false);
        if (adapter != null) {
            ListView listView = (android.widget.ListView) view
                    .findViewById(R.id.country_chooser_listview);
            listView.setAdapter(adapter);
            // Scrolls the list to the adapter's selected position; this runs once, when the dialog
            // is built.
            listView.setSelection(adapter.getSelectedPosition());
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setInverseBackgroundForced(true)
                .create();
        return dialog;
    }

    @Override
    public void onCountryCodeSelected(CountryCodeSet countryCodeSet) {
        // Closes the chooser once a row is picked.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null set or one without a region code is ignored and the previous selection stays.
        if (countryCodeSet != null && !TextUtils.isEmpty(countryCodeSet.mRegionCode)) {
            // Assigned before updateCountry so the rebuilt set keeps the picked set's country name
            // rather than the older one.
            this.countryCodeSet = countryCodeSet;
            updateCountry(countryCodeSet.mRegionCode, countryCodeSet.mCountryPhoneCode);
        }
    }

    public int getCountryCode() {
        // 0 means nothing is selected yet, since updateCountry accepts only codes above 0.
        return this.countryCodeSet != null ? this.countryCodeSet.mCountryPhoneCode : 0;
    }

    public String getCountryName() {
        return this.countryCodeSet != null ? this.countryCodeSet.mCountryName : null;
    }

    public String getRegionCode() {
        return this.countryCodeSet != null ? this.countryCodeSet.mRegionCode : null;
    }

    /**
     * Set to display region code such as "US +1"
     */
    public void setShowRegionCode(boolean showRegionCode) {
        this.showRegionCode = showRegionCode;
    }
    
    /**
     * Preselect the region code.
     * 
     * @param regionCode
     */
    public void setRegionCode(String regionCode){
        // regionCode must not be null. Upper-casing lets callers pass "us"; libphonenumber maps
        // "US" to 1 and returns 0 for a region it does not know, which updateCountry rejects.
        regionCode = regionCode.toUpperCase();
        updateCountry(regionCode, PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));
    }

    /**
     * Preselect the country code
     * 
     * @param countryCode
     */
    public void setCountryCode(int countryCode) {
        // libphonenumber picks the main region for a calling code, e.g. 1 gives "US" and 44 gives
        // "GB".
        updateCountry(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode), countryCode);
    }

    /**
     * Checks on whether the given country code and region is valid before updating the text
     * 
     * @param regionCode
     * @param countryCode
     */
    private void updateCountry(String regionCode, int countryCode) {
        // Both parts are required: an empty region or a code of 0 or less leaves selection and
        // text untouched.
        if (!TextUtils.isEmpty(regionCode) && countryCode > 0) {
            if(countryCodeSet != null) {
                // keep the country name of the previous set
                countryCodeSet = new CountryCodeSet(countryCodeSet.mCountryName, regionCode,
                        countryCode);
            }
            else {
                // No earlier name exists, so the name stays empty until a pick from the list
                // supplies one.
                countryCodeSet = new CountryCodeSet("", regionCode, countryCode);
            }

            if (showRegionCode) {
                // The string resource is formatted with the region first and the code second, e.g.
                // "GB" and 44.
                setText(getContext().getString(R.string.country_code_selected_display, regionCode,
                        countryCode));
            }
            else {
                // Otherwise only the code is shown, e.g. 44 gives "+ 44" with a space after the
                // plus.
                setText("+ " + String.valueOf(countryCodeSet.mCountryPhoneCode));
            }
        }
    }
}
