/*
 * Wraps one process-wide single-thread executor, so tasks passed to execute run one after another
 * on a thread named GallevoBackground, each only after the one before it ends.
 */
package com.gallevo.sdk.f;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's short background work (restarts, saving job records) off the main thread, one
 * task at a time in the order given.
 */
public final class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "GallevoBackground");
            // A daemon thread does not keep the JVM from exiting while tasks still wait in the
            // queue.
            thread.setDaemon(true);
            return thread;
        }
    });

    private BackgroundExecutor() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
