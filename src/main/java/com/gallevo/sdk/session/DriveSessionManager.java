package com.gallevo.sdk.session;

/**
 * The session the app groups drives under, and when a debug report was last asked for.
 */
public class DriveSessionManager {
    private String sessionId;
    private Long debugReportStart;

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized void requestDebugReport(Long start) {
        debugReportStart = start;
    }

    public synchronized Long getDebugReportStart() {
        return debugReportStart;
    }
}
