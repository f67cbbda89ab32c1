/*
 * Holds one session id behind synchronized accessors, so a value set on one thread is seen by
 * readers on other threads.
 */
package com.gallevo.sdk.session;

/**
 * The session the app groups drives under. The stand-in engine makes no debug reports.
 */
public class DriveSessionManager {
    private String sessionId;

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public void requestDebugReport(Long start) {
    }
}
