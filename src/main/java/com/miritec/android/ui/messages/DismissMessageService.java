/*
 * Builds PendingIntents that, when fired, start this service with one message id or a list of ids
 * in the extras. onHandleIntent reads whichever extra is present and asks MessageStore to dismiss
 * those messages.
 */
package com.miritec.android.ui.messages;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.miritec.android.messaging.data.MessageStore;

import java.util.ArrayList;

/**
 * Removes messages from MessageStore on a worker thread, and IntentService handles one
 * intent at a time.
 */
public class DismissMessageService extends IntentService
{
    public DismissMessageService()
    {
        // The name labels the worker thread.
        super("DismissMessageService");
    }

    public static PendingIntent getDismissFromMessageIdPendingIntent(@NonNull Context context,
                                                                     @NonNull String category,
                                                                     @NonNull String messageId)
    {
        Intent intent = new Intent(context, DismissMessageService.class);
        intent.putExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_ID", messageId);
        intent.addCategory(category);

        // With request code 0 and the same component, intents differ only by category, because
        // PendingIntent matching ignores extras. While an earlier one is still pending, a call
        // with the same category returns it with its original extras. FLAG_ONE_SHOT lets it be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    public static PendingIntent getDismissFromMessageIdsPendingIntent(@NonNull Context context,
                                                                      @NonNull String category,
                                                                      @NonNull ArrayList<String> messageIds)
    {
        Intent intent = new Intent(context, DismissMessageService.class);
        intent.putStringArrayListExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_IDS", messageIds);
        intent.addCategory(category);

        // Uses the same request code and matching as the single-id variant, so a list intent and a
        // single-id intent with the same category resolve to the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    private void dismissMessage(@NonNull String messageId)
    {
        MessageStore.getInstance(this).dismissMessage(messageId);
    }

    private void dismissMessages(@NonNull ArrayList<String> messageIds)
    {
        MessageStore.getInstance(this).dismissMessages(messageIds);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // Null intents are ignored.
        if (intent != null)
        {
            // The single-id extra is checked first, so if both extras are present only the single
            // message is dismissed.
            if (intent.hasExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_ID"))
            {
                String messageId = intent.getStringExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_ID");
                dismissMessage(messageId);
            }
            else if (intent.hasExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_IDS"))
            {
                ArrayList<String> messageIds = intent.getStringArrayListExtra("com.miritec.android.ui.messages.extra.DISMISS_FROM_MESSAGE_IDS");
                dismissMessages(messageIds);
            }
        }
    }
}
