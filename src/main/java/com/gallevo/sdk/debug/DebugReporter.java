/*
 * Queues one task on the executor the caller passes in; when it runs, the task reads the core's
 * setup flag, detection mode and active drive and writes them to the debug log.
 */
package com.gallevo.sdk.debug;

import android.content.Context;

import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.utilities.Logger;

import java.util.concurrent.Executor;

/**
 * Writes the SDK's state to its log on the SDK's executor, for a debug report.
 */
public final class DebugReporter {

    private DebugReporter() {
    }

    public static void uploadDebugData(Context context, Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                GallevoCore core = GallevoCore.getInstance();
                // On a null core the task logs nothing, and with no active drive the logged drive
                // id is null.
                if (core != null) {
                    Logger.debug("Debug report: setup=%s, mode=%s, activeDrive=%s", core.isSetup(),
                            core.getGallevoState().driveDetectionMode,
                            core.getActiveDriveInfo() != null ? core.getActiveDriveInfo().driveId : null);
                }
            }
        });
    }
}
