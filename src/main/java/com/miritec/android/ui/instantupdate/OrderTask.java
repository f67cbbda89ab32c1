/*
 * Runs a prepared Retrofit call off the main thread behind an indeterminate progress dialog and
 * turns the outcome into a reason string. The reason is null on success, the server's error
 * message for an unsuccessful response, or the connection-failed text when the call throws.
 * onPostExecute() closes the dialog and sends null to onOrdered() and any other value to
 * onRefused(). isCardComplete() is a static check that callers run before building the call.
 */
package com.miritec.android.ui.instantupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.DensityUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends an order or card purchase of the oldest screens to the API while a progress dialog shows,
 * then tells the screen: ordered, or refused with the server's reason.
 */
public class OrderTask extends AsyncTask<Void, Void, String> {

    /** What the screen does with the answer. */
    public interface Listener {
        void onOrdered();

        void onRefused(String reason);
    }

    private final Activity activity;
    /**
     * A Retrofit Call can be executed only once, so each task needs a call of its own.
     */
    private final Call<Void> order;
    private final Listener listener;
    private ProgressDialog progress;

    public OrderTask(Activity activity, Call<Void> order, Listener listener) {
        this.activity = activity;
        this.order = order;
        this.listener = listener;
    }

    /** A card needs the name on it, a valid number and an expiry; else says which is missing. */
    public static boolean isCardComplete(Activity activity, String name, String digits, String month, String year) {
        // The checks run in order and stop at the first failure: a blank name reports the name
        // message even if the number is also invalid. 0 stands for nothing missing, which works
        // because Android resource ids are never 0.
        int missing = TextUtils.isEmpty(name) ? Strings.premium_checkout_required_name
                : !DensityUtils.isValidCardNumber(digits) ? Strings.premium_checkout_required_valid_card_number
                : TextUtils.isEmpty(month) || TextUtils.isEmpty(year) ? Strings.premium_checkout_required_valid_expiration_date : 0;
        if (missing != 0) {
            Toast.makeText(activity, missing, Toast.LENGTH_LONG).show();
        }
        return missing == 0;
    }

    @Override
    protected void onPreExecute() {
        // Shown on the main thread before the call starts; it is dismissed in onPostExecute()
        // whatever the outcome.
        progress = ProgressDialog.show(activity, null, activity.getString(Strings.sending_order), true);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // execute() blocks until the server answers, which is why it runs here on the
            // background thread.
            Response<Void> response = order.execute();
            return response.isSuccessful() ? null : Life360Platform.getErrorMessage(activity, response);
        } catch (Exception e) {
            return activity.getString(Strings.reg_connect_failed);
        }
    }

    @Override
    protected void onPostExecute(String reason) {
        progress.dismiss();
        // Only a null reason counts as ordered; any string returned from doInBackground() goes to
        // onRefused().
        if (reason == null) {
            listener.onOrdered();
        } else {
            listener.onRefused(reason);
        }
    }
}
