/*
 * Builds the to-do screen intent with the list's server id and the push type as extras. The added
 * category makes each list and type pair a distinct intent, since extras are ignored when intents
 * are compared.
 */
package com.miritec.android.ui.todos;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the to-do lists on the list a push names (its server id) and says what happened to it.
 */
public final class TodoIntents {
    private TodoIntents() {
    }

    public static Intent createIntent(Context context, String listServerId, String pushType) {
        return ToDosActivity.createIntent(context).putExtra("com.miritec.EXTRAS_SERVER_ID", listServerId)
                .putExtra("com.miritec.push.TYPE", pushType).addCategory(pushType + listServerId);
    }
}
