/*
 * Posts the member check-in request on a background thread and reports the outcome on the main
 * thread as a long toast naming the member.
 */
package com.miritec.android.places.checkin;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.network.Life360Platform;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Asks a member to check in; a toast tells whether the request went out.
 */
public class RequestCheckinTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final String circleId;
    private final String memberId;
    private final String firstName;

    public RequestCheckinTask(Context context, String circleId, String memberId, String firstName) {
        // The application context outlives the screen that starts the task, so the toast can still
        // be shown after that screen closes.
        this.context = context.getApplicationContext();
        this.circleId = circleId;
        this.memberId = memberId;
        this.firstName = firstName;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(context).postMemberRequest(circleId, memberId, "checkin").execute();
            // Any reply outside 2xx counts as not sent, as does a network failure below; both lead
            // to the server failure toast.
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Toast.makeText(context, sent ? context.getString(R.string.check_in_requested_from_x, firstName)
                : context.getString(R.string.server_fail), Toast.LENGTH_LONG).show();
    }
}
