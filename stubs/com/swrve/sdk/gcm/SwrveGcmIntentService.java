// Stand-in for Swrve (not served by any registry): the service Swrve's pushes are handed to. A
// plain stand-in: it ignores them.
package com.swrve.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;

public class SwrveGcmIntentService extends IntentService {
    public SwrveGcmIntentService() {
        super("SwrveGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
