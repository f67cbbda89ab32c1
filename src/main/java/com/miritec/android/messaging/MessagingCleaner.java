/*
 * clear stops MessagingService and empties MessageStore. sendPanicAlert posts a panic status for
 * the circle with a blocking request, logs a refusal or a failed send, and always ends by
 * broadcasting exactly one of two actions.
 */
package com.miritec.android.messaging;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Removes the signed-out user's messaging: stops the messaging service and empties its store.
 * Also sends the user's panic alert to a circle, which tells its members.
 */
public final class MessagingCleaner {

    private MessagingCleaner() {
    }

    public static void clear(Context context) {
        context.stopService(new Intent(context, MessagingService.class));
        MessageStore.getInstance(context).clearAll();
    }

    /**
     * Sends the panic alert to the circle's members; blocks, so it runs on a worker thread. The
     * sending screen hears whether it went out.
     */
    public static void sendPanicAlert(Context context, String circleId) {
        // Stays false unless the server answers with a success code, so refusals and exceptions
        // both broadcast failure.
        boolean sent = false;
        try {
            // execute runs the request on the calling thread and returns a response for error
            // codes too; only transport problems throw.
            Response<ResponseBody> response = Life360Platform.getInterface(context).sendStatus(circleId, "panic").execute();
            sent = response.isSuccessful();
            if (!sent) {
                Logger.error("MessagingCleaner", "panic alert refused: " + Life360Platform.getErrorMessage(context, response));
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: Retrofit refuses a null circleId (no circle was given).
            Logger.error("MessagingCleaner", "panic alert not sent: " + e);
        }
        broadcastResult(context, sent);
    }

    /** Tells the sending screen (ui.checkin.SendingAlert) whether a panic or check-in went out. */
    public static void broadcastResult(Context context, boolean sent) {
        // These are the only two outcomes; each sendPanicAlert call sends exactly one of them.
        String action = sent ? "com.miritec.service.MESSAGE_SENT" : "com.miritec.service.MESSAGE_FAILED";
        context.sendBroadcast(IntentFactory.create(context, action));
    }
}
