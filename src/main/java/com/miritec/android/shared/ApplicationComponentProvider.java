/*
 * Both getters return the same cached thread pool, created once at class load, which adds threads
 * as needed and reuses idle ones.
 */
package com.miritec.android.shared;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app-wide executor for work off the main thread (store reads, network calls, loaders).
 */
public final class ApplicationComponentProvider {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private ApplicationComponentProvider() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    public static Executor getBackgroundExecutor() {
        return EXECUTOR;
    }
}
