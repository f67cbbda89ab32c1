package com.miritec.android.ui.instantupdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.res.Strings;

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
    private final Call<Void> order;
    private final Listener listener;
    private ProgressDialog progress;

    public OrderTask(Activity activity, Call<Void> order, Listener listener) {
        this.activity = activity;
        this.order = order;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progress = ProgressDialog.show(activity, null, activity.getString(Strings.sending_order), true);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Response<Void> response = order.execute();
            return response.isSuccessful() ? null : Life360Platform.getErrorMessage(activity, response);
        } catch (Exception e) {
            return activity.getString(Strings.reg_connect_failed);
        }
    }

    @Override
    protected void onPostExecute(String reason) {
        progress.dismiss();
        if (reason == null) {
            listener.onOrdered();
        } else {
            listener.onRefused(reason);
        }
    }
}
