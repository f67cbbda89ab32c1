package com.miritec.android.messaging;

import android.content.Context;
import android.content.Intent;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.messaging.data.MessageStore;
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

    /** Sends the panic alert to the circle's members; blocks, so it runs on a worker thread. */
    public static void sendPanicAlert(Context context, String circleId) {
        try {
            Response<ResponseBody> response = Life360Platform.getInterface(context).sendStatus(circleId, "panic").execute();
            if (!response.isSuccessful()) {
                Logger.error("MessagingCleaner", "panic alert refused: " + Life360Platform.getErrorMessage(context, response));
            }
        } catch (IOException e) {
            Logger.error("MessagingCleaner", "panic alert not sent: " + e);
        }
    }
}
