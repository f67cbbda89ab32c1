/*
 * Holds the core, the drive id and the category given at construction and, when run, writes them
 * to the debug log together with the core's session id.
 */
package com.gallevo.sdk.f;

import com.gallevo.sdk.core.GallevoCore;
import com.gallevo.sdk.feedback.GallevoFeedback;
import com.gallevo.sdk.utilities.Logger;

/**
 * Logs the app's feedback on what kind of drive a drive was.
 */
public class DriveCategoryRunnable implements Runnable {
    private final GallevoCore core;
    private final String driveId;
    private final GallevoFeedback.DriveCategory category;

    public DriveCategoryRunnable(GallevoCore core, String driveId, GallevoFeedback.DriveCategory category) {
        this.core = core;
        this.driveId = driveId;
        this.category = category;
    }

    @Override
    public void run() {
        // The session id is read when the task runs, not when it is built, and is null if none was
        // set.
        Logger.debug("Feedback: drive %s was %s (session %s)", driveId, category, core.driveSessionManager.getSessionId());
    }
}
