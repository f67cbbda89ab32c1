package com.miritec.android.shared.receivers;

import android.content.Context;

import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.messaging.MessagingService;

/**
 * What runs each time a signed-in user brings the app to the foreground: fresh feature flags,
 * the circles if none are stored, and messaging.
 */
final class AppForegroundTasks {

    private AppForegroundTasks() {
    }

    static void run(Context context) {
        Features.update(context, false);
        UpdateService.refreshCircleIfMissing(context);
        MessagingService.start(context);
    }
}
