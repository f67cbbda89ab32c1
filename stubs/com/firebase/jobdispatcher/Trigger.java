// Stand-in for Firebase JobDispatcher (not served by any registry): the trigger constants.
package com.firebase.jobdispatcher;

/**
 * Lacks JobDispatcher's executionWindow factory.
 */
public final class Trigger {
    public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

    private Trigger() {
    }
}
