/*
 * Asks for fresh feature flags, requests all circles when no usable active circle is stored, then
 * starts messaging. The steps always run in that order, and only the circle check depends on
 * stored state.
 */
package com.miritec.android.shared.receivers;

import android.content.Context;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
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
        // Not refreshCircleIfMissing: it blocks until a fetch succeeds, and this runs on the main thread.
        Circle circle = CircleManager.getInstance(context).getActiveCircle();
        // A missing active circle and one not yet initialized both count as absent, and both cause
        // a request for all circles.
        if (circle == null || !circle.isInitialized()) {
            UpdateService.sendGetAllCircles(context);
        }
        MessagingService.start(context);
    }
}
