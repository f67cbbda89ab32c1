/*
 * Fetches the active circle synchronously on a background thread and finds the member given as the
 * first execute argument; the formatted place and address, or an empty text, go into the location
 * view on the main thread.
 */
package com.miritec.android.ui.checkin;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Ids;
import com.miritec.android.shared.utils.Logger;

import retrofit2.Response;

/**
 * Asks the API for the member's place and street address, as the server knows them, and shows
 * them where "Loading" stood.
 */
class LocationLookupTask extends AsyncTask<String, Void, String> {
    private final SuccessSentAlert alert;

    LocationLookupTask(SuccessSentAlert alert) {
        this.alert = alert;
    }

    @Override
    protected String doInBackground(String... userIds) {
        try {
            String circleId = CircleManager.getInstance(alert).getActiveCircleId();
            Response<Circle> response = Life360Platform.getInterface(alert).getCircle(circleId).execute();
            // A failed response or an empty body gives no member, and so the null result.
            FamilyMember member = response.isSuccessful() && response.body() != null
                    ? response.body().getFamilyMember(userIds[0]) : null;
            if (member != null && member.isAddressSpecified()) {
                String place = member.getPlaceName();
                // With a place name the text has two lines, e.g. "Home" then "1 Main St,
                // Springfield"; without one, only the comma-joined address is shown.
                return TextUtils.isEmpty(place) ? member.getAddress(", ") : place + "\n" + member.getAddress(", ");
            }
        } catch (Exception e) {
            Logger.warn("LocationLookupTask", "could not look the address up: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        ((TextView) alert.findViewById(Ids.location)).setText(address != null ? address : "");
    }
}
