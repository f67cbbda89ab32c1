/*
 * Collects a GPS device order: quantity, card details and expiry, billing zip, shipping address,
 * city, state and zip. onCreate creates the helper, sets 106 as the default result, fills the
 * state-name-to-code map and wires the state spinner and the state and expiry field listeners. The
 * continue listener is attached on each resume. The expiry picker returns under request code 1 and
 * its month and year are written into the field as month/year, while a request 104 result other
 * than 106 is passed back and closes the screen.
 */
package com.miritec.android.ui.gpscheckout;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belroria.android.c.R;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.instantupdate.InstantUpdateDialog;

import java.util.HashMap;

public class GpsCheckoutActivity extends BaseActivity2 {
    /**
     * Request code for the expiry picker; only result code 1 from it is read.
     */
    final int expireRequestCode = 1;
    /**
     * These stay empty until the expiry picker returns.
     */
    String expYear = "";
    String expMonth = "";
    Spinner stateSpinner = null;
    EditText stateEdit = null;
    EditText expireEdit = null;
    EditText quantityEdit = null;
    EditText cardNameEdit = null;
    EditText cardNumberEdit = null;
    EditText cvvEdit = null;
    EditText zipEdit = null;
    EditText address1Edit = null;
    EditText address2Edit = null;
    EditText cityEdit = null;
    EditText shipZipEdit = null;
    /**
     * Raw map from full state name to two-letter code, filled by fillStateCodes in onCreate before
     * any listener is attached.
     */
    HashMap stateCodes = new HashMap();
    CheckoutHelper checkoutHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentLayout(savedInstanceState, Layout.gps_checkout_screen);
        checkoutHelper = new CheckoutHelper(this);
        setResult(106);
        fillStateCodes();
        stateSpinner = (Spinner) findViewById(Ids.state_spinner);
        // Spinner entries come from the states string array.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        stateSpinner.setOnItemSelectedListener(new StateSelectedListener(this));
        stateEdit = (EditText) findViewById(Ids.state);
        stateEdit.setOnFocusChangeListener(new StateFocusListener(this));
        expireEdit = (EditText) findViewById(Ids.expire);
        expireEdit.setOnFocusChangeListener(new ExpireFocusListener(this));
        quantityEdit = (EditText) findViewById(Ids.qty);
        cardNameEdit = (EditText) findViewById(Ids.cc_name);
        cardNumberEdit = (EditText) findViewById(Ids.card_number);
        zipEdit = (EditText) findViewById(Ids.zip);
        address1Edit = (EditText) findViewById(Ids.address1);
        address2Edit = (EditText) findViewById(Ids.address2);
        cityEdit = (EditText) findViewById(Ids.city);
        shipZipEdit = (EditText) findViewById(Ids.ship_zip);
        // The expiry field has both a focus listener and a click listener.
        findViewById(Ids.expire).setOnClickListener(new ExpireClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The continue listener is attached again on every resume.
        findViewById(Ids.continue_btn).setOnClickListener(new ContinueClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == expireRequestCode) {
            if (resultCode == 1) {
                expYear = data.getStringExtra("exp_year");
                // The month is first turned into a padded one-based string, so exp_month "2"
                // becomes "03" and the field shows "03/" followed by the year.
                expMonth = formatExpiryMonth(data);

                String expDate = String.format("%s/%s", expMonth, expYear);

                expireEdit.setText(expDate);
            }
        } else if (requestCode == 104) {
            // A result of 106 keeps this screen open; any other code is passed back to the caller.
            if (resultCode != 106) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog current = null;
        switch (id) {
            // Only dialog id 10 is built; any other id returns null.
            case 10:
                current = new InstantUpdateDialog(this, new InstantUpdateListener(this));
                break;
        }
        return current;
    }

    /**
     * Adds one to the zero-based month from the exp_month extra and pads it to two digits: "0"
     * gives "01" and "11" gives "12". Here the char '0' joins a String, so it concatenates rather
     * than adds. A missing or non-numeric extra throws NumberFormatException.
     */
    private String formatExpiryMonth(Intent data) {
        String formatted;
        int expMonInt = Integer.parseInt(data.getStringExtra("exp_month")) + 1;

        if (expMonInt < 10) {
            formatted = '0' + String.valueOf(expMonInt);
        } else {
            formatted = String.valueOf(expMonInt);
        }
        return formatted;
    }
    /**
     * Covers the 50 states keyed by the exact spelling of their names, so a name spelled any other
     * way finds no entry.
     */
    private void fillStateCodes() {
        stateCodes.put("Alabama", "AL");
        stateCodes.put("Alaska", "AK");
        stateCodes.put("Arizona", "AZ");
        stateCodes.put("Arkansas", "AR");
        stateCodes.put("California", "CA");
        stateCodes.put("Colorado", "CO");
        stateCodes.put("Connecticut", "CT");
        stateCodes.put("Delaware", "DE");
        stateCodes.put("Florida", "FL");
        stateCodes.put("Georgia", "GA");
        stateCodes.put("Hawaii", "HI");
        stateCodes.put("Idaho", "ID");
        stateCodes.put("Illinois", "IL");
        stateCodes.put("Indiana", "IN");
        stateCodes.put("Iowa", "IA");
        stateCodes.put("Kansas", "KS");
        stateCodes.put("Kentucky", "KY");
        stateCodes.put("Louisiana", "LA");
        stateCodes.put("Maine", "ME");
        stateCodes.put("Maryland", "MD");
        stateCodes.put("Massachusetts", "MA");
        stateCodes.put("Michigan", "MI");
        stateCodes.put("Minnesota", "MN");
        stateCodes.put("Mississippi", "MS");
        stateCodes.put("Missouri", "MO");
        stateCodes.put("Montana", "MT");
        stateCodes.put("Nebraska", "NE");
        stateCodes.put("Nevada", "NV");
        stateCodes.put("New Hampshire", "NH");
        stateCodes.put("New Jersey", "NJ");
        stateCodes.put("New Mexico", "NM");
        stateCodes.put("New York", "NY");
        stateCodes.put("North Carolina", "NC");
        stateCodes.put("North Dakota", "ND");
        stateCodes.put("Ohio", "OH");
        stateCodes.put("Oklahoma", "OK");
        stateCodes.put("Oregon", "OR");
        stateCodes.put("Pennsylvania", "PA");
        stateCodes.put("Rhode Island", "RI");
        stateCodes.put("South Carolina", "SC");
        stateCodes.put("South Dakota", "SD");
        stateCodes.put("Tennessee", "TN");
        stateCodes.put("Texas", "TX");
        stateCodes.put("Utah", "UT");
        stateCodes.put("Vermont", "VT");
        stateCodes.put("Virginia", "VA");
        stateCodes.put("Washington", "WA");
        stateCodes.put("West Virginia", "WV");
        stateCodes.put("Wisconsin", "WI");
        stateCodes.put("Wyoming", "WY");
    }
}
