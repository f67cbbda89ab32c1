/*
 * Shows the home circle's name and the address of the place bound to ADT, and wires up the logout
 * and PIN reset buttons. VerifyAdtTask and CheckSetupTask make server calls in the background.
 * Both then dismiss progressDialog without a null check, so it has to be assigned before either
 * task completes. On success, either task closes the screen; otherwise it shows the error in a
 * toast.
 */
package com.miritec.android.ui.adt;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.iot.IotSessionManager;

import java.io.IOException;

import org.json.JSONException;

public class ADTSettingsActivity extends NewBaseFragmentActivity
{
    ProgressDialog progressDialog;
    IotSessionManager sessionManager;

    @Override
    public int getLayout() {
        return R.layout.adt_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup circleContainer = (ViewGroup) findViewById(R.id.circle);
        TextView circleMainView = (TextView) circleContainer.findViewById(R.id.mainText);
        circleMainView.setText(getString(R.string.home_circle));

        TextView circleSubView = (TextView) circleContainer.findViewById(R.id.subText);
        // The circle can be null for an unknown id. In that case the place lookup below is skipped
        // and the address reads as unknown.
        Circle circle = CircleManager.getInstance(this).getCircle(IotSessionManager.getCircleId(this));
        if (circle != null) {
            circleSubView.setText(circle.getName());
        }

        ViewGroup placeContainer = (ViewGroup) findViewById(R.id.place);
        TextView placeMainView = (TextView) placeContainer.findViewById(R.id.mainText);
        placeMainView.setText(getString(R.string.home_address));

        TextView placeSubView = (TextView) placeContainer.findViewById(R.id.subText);
        sessionManager = IotSessionManager.getInstance(this);
        Place adtPlace = null;
        if (circle != null) {
            String adtPlaceId = sessionManager.getPlaceId("adt");
            adtPlace = circle.getPlace(adtPlaceId);
        }

        if (adtPlace != null) {
            // The full address is used when present, and the short address when it is empty. With
            // only valid coordinates, a coordinates text is shown. Otherwise the address is
            // unknown.
            if (adtPlace.isAddressSpecified()) {
                String address = adtPlace.getAddress();
                placeSubView.setText(TextUtils.isEmpty(address) ? adtPlace.getShortAddress() : address);
            } else if (adtPlace.hasValidLocation()) {
                // The coordinates text stays until the address lookup reports back to the
                // listener, which is given placeSubView.
                placeSubView.setText(getString(R.string.unknown_address_near, adtPlace.getLatitude(), adtPlace.getLongitude()));

                //resolve address
                adtPlace.startAddressUpdate(this, new PlaceAddressListener(this, placeSubView));
            } else {
                placeSubView.setText(getString(R.string.unknown_address));
            }
        } else {
            placeSubView.setText(getString(R.string.unknown_address));
        }

        findViewById(R.id.logout).setOnClickListener(new LogoutClickListener(this));

        findViewById(R.id.reset_pin).setOnClickListener(new ResetPinClickListener(this));
    }

    /**
     * The error stays null only when verifySite returns true. A false result gives
     * adt_operation_error, and an exception gives its localized message.
     */
    class VerifyAdtTask extends AsyncTask<Void, Void, String>
    {
        protected String doInBackground(Void... arg0)
        {
            String error = null;
            try {
                if (!sessionManager.verifySite("adt")) {
                    error = getString(R.string.adt_operation_error);
                }
            } catch (JSONException | IOException | ApiException e) {
                error = e.getLocalizedMessage();
            }

            return error;
        }

        public void onPostExecute(String result)
        {
            onVerifyResult(result);
        }

        public void onVerifyResult(String error)
        {
            progressDialog.dismiss();
            if (error != null) {
                Toast.makeText(ADTSettingsActivity.this, error, Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        }
    }

    /**
     * resetSite runs first, and the && short-circuit means verifySite is called only if the reset
     * returned true. Both must succeed to clear the default error.
     */
    class CheckSetupTask extends AsyncTask<Void, Void, String>
    {
        protected String doInBackground(Void... params) {
            String error = getString(R.string.adt_operation_error);
            try {
                if (sessionManager.resetSite("adt") && sessionManager.verifySite("adt")) {
                    error = null;
                }
            } catch (JSONException | IOException | ApiException e) {
                error = e.getLocalizedMessage();
            }

            return error;
        }

        public void onPostExecute(String result) {
            onCheckComplete(result);
        }

        public void onCheckComplete(String error) {
            progressDialog.dismiss();
            if (error != null) {
                Toast.makeText(ADTSettingsActivity.this, error, Toast.LENGTH_LONG).show();
            } else {
                finish();
            }
        }
    }
}
