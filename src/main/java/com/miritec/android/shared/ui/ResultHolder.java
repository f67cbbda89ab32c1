/*
 * Keeps at most one result while no receiver is attached, and hands it over as soon as one is set.
 */
package com.miritec.android.shared.ui;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Hands a task's result to a screen's receiver: a result that comes before the receiver is set is
 * kept and delivered when it is. Used on the main thread.
 */
public class ResultHolder {
    private ResultReceiver receiver;
    private Bundle pending;
    private int pendingCode;

    public void setReceiver(ResultReceiver receiver) {
        this.receiver = receiver;
        if (receiver != null && pending != null) {
            Bundle data = pending;
            // Cleared before sending, so the same result is never delivered twice.
            pending = null;
            receiver.send(pendingCode, data);
        }
    }

    public void send(int resultCode, Bundle data) {
        if (receiver != null) {
            receiver.send(resultCode, data);
        } else {
            // A newer result replaces an unsent one, and a result with null data is not delivered
            // later because pending stays null.
            pendingCode = resultCode;
            pending = data;
        }
    }
}
