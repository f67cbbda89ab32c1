/*
 * Holds the latest code and one listener under the instance's lock. setCode stores the code and
 * then notifies the listener. A screen opened later reads the stored code through
 * getCircleCodeInfo instead of waiting.
 */
package com.miritec.circlecodes;

import com.miritec.circlecodes.models.CircleCodeInfo;

/**
 * The circle code that the link the app opened with brought, for the code screen. The link may be
 * read after that screen opened: its listener hears of the code then.
 */
public class CircleCodeProvider {
    public interface CircleCodeListener {
        void onCircleCodeReceived(CircleCodeInfo circleCodeInfo, boolean isLongLink);
    }

    private CircleCodeInfo circleCodeInfo;
    private CircleCodeListener listener;

    public synchronized CircleCodeInfo getCircleCodeInfo() {
        return circleCodeInfo;
    }

    public synchronized void setListener(CircleCodeListener listener) {
        this.listener = listener;
    }

    public synchronized void clearListener() {
        listener = null;
    }

    /** Keeps the link's code and tells the listener, if one waits. */
    public void setCode(CircleCodeInfo info, boolean isLongLink) {
        CircleCodeListener waiting;
        synchronized (this) {
            circleCodeInfo = info;
            // The listener is copied under the lock but called outside it, so a callback that
            // calls back into this provider, or blocks, does not hold the lock.
            waiting = listener;
        }
        if (waiting != null) {
            waiting.onCircleCodeReceived(info, isLongLink);
        }
    }

    /** Forgets the link's code when it is the circle's, e.g. once the code was refused. */
    public synchronized void clearCode(String circleId) {
        // A null circle id, or one that differs from the stored code's, keeps the code.
        if (circleCodeInfo != null && circleId != null && circleId.equals(circleCodeInfo.circleId)) {
            circleCodeInfo = null;
        }
    }
}
