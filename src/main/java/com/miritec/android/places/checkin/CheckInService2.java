/*
 * Sends the member check-in request synchronously and turns every failure into an ApiException, so
 * callers need one catch and must run it off the main thread.
 */
package com.miritec.android.places.checkin;

import android.content.Context;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Check-in calls made directly, on the calling thread.
 */
public final class CheckInService2 {
    private CheckInService2() {
    }

    /** Asks the member of the circle to check in; blocks. */
    public static void checkIn(Context context, String circleId, String memberId) throws ApiException {
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(context).postMemberRequest(circleId, memberId, "checkin").execute();
            if (!response.isSuccessful()) {
                // A reply outside 2xx becomes an exception built from that response by the
                // platform helper; an IOException, where no reply came at all, is wrapped below.
                throw Life360Platform.createApiException(context, response);
            }
        } catch (IOException e) {
            throw new ApiException(context, e);
        }
    }
}
