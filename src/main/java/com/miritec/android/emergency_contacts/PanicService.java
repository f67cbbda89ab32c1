/*
 * Sends a panic alert for one circle from a background worker thread. createPanicIntent builds the
 * start intent with a package-prefixed action and the circle id extra. onHandleIntent checks that
 * action and passes the circle id to MessagingCleaner.sendPanicAlert.
 */
package com.miritec.android.emergency_contacts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.messaging.MessagingCleaner;

public class PanicService extends IntentService {
    public PanicService() {
        super("PanicService");
    }

    public static Intent createPanicIntent(Context context, String circleId) {
        Intent intent = new Intent(context, PanicService.class);
        intent.setAction(context.getPackageName() + ".CustomIntent.ACTION_PANIC");
        intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
        return intent;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            String strAction = intent.getAction();
            // endsWith accepts the package-prefixed action built by createPanicIntent; empty or
            // other actions are ignored.
            if (!TextUtils.isEmpty(strAction) && strAction.endsWith(".CustomIntent.ACTION_PANIC")) {
                String circleId = intent.getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");

                MessagingCleaner.sendPanicAlert(this, circleId);
            }
        }
    }
}
