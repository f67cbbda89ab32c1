/*
 * Holds a user's typing state and timeout. clone copies userId, typing and timeout, but leaves the
 * transient timeoutTask null in the copy.
 */
package com.miritec.android.core.models;

import com.miritec.android.shared.utils.DeepCopyable;

import java.util.TimerTask;

public class KeyboardPresence implements DeepCopyable<KeyboardPresence> {
    public boolean typing;
    public String userId;
    public int timeout;
    public transient TimerTask timeoutTask;

    @Override
    public KeyboardPresence clone() {
        KeyboardPresence supplier = new KeyboardPresence();
        supplier.userId = userId;
        supplier.typing = typing;
        supplier.timeout = timeout;
        return supplier;
    }
}
