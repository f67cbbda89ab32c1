// Stand-in for the Play Billing library (not served by any registry): a client of an in-process
// store that sells nothing and where nothing is owned. Connecting succeeds (response 0) on the
// main thread; nothing here charges or calls out.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always reports OK (0) on the main looper, while Play Billing binds to the Play Store
     * service, which can fail.
     */
    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        handler.post(() -> {
            if (connected) {
                listener.onBillingSetupFinished(new BillingResult(0));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        Builder() {
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
