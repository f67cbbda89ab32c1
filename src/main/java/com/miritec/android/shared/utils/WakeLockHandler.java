/*
 * Posts tasks to the given looper while holding the wake lock for as long as each task waits in
 * the queue and runs. Every acquire is matched by exactly one release, made either when the task
 * finishes or at once if posting fails.
 */
package com.miritec.android.shared.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * A handler that can keep the CPU awake until a posted task has run: postWithWakeLock takes one
 * reference on the (reference counted) wake lock and the task returns it when done.
 */
public class WakeLockHandler extends Handler {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockHandler(Looper looper, PowerManager.WakeLock wakeLock) {
        super(looper);
        this.wakeLock = wakeLock;
    }

    public boolean postWithWakeLock(final Runnable task) {
        // Acquired before posting, so the device cannot sleep between the post and the run.
        wakeLock.acquire();
        boolean posted = post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Placed in finally, so a task that throws still gives its reference back.
                    release();
                }
            }
        });
        if (!posted) {
            // The wrapper will never run, so its reference is returned here.
            release();
        }
        return posted;
    }

    private void release() {
        // Releasing a lock that isn't held throws, so the isHeld check makes a surplus release
        // harmless.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
