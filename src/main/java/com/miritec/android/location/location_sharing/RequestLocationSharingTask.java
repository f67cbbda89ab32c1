/*
 * Sends one share-location request for a member of a circle on the AsyncTask background thread,
 * then shows a toast on the main thread. doInBackground returns true only for a successful HTTP
 * status. onPostExecute turns that into a message naming the member, or into the generic failure
 * text.
 */
package com.miritec.android.location.location_sharing;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Asks a member who paused location sharing to share again; a toast tells whether the request
 * went out.
 */
public class RequestLocationSharingTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final FamilyMember member;
    private final String circleId;

    public RequestLocationSharingTask(Context context, FamilyMember member, String circleId) {
        // The application context is kept, so the task holds no screen and the toast can still be
        // shown after the screen is gone.
        this.context = context.getApplicationContext();
        this.member = member;
        this.circleId = circleId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(context).postMemberRequest(circleId, member.id, "shareLocation").execute();
            return response.isSuccessful();
        } catch (IOException e) {
            // A network failure is reported the same way as a refused request.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Toast.makeText(context, sent ? context.getString(R.string.location_sharing_requested_from_x, member.firstName)
                : context.getString(R.string.server_fail), Toast.LENGTH_LONG).show();
    }
}
