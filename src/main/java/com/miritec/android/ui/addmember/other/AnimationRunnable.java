/*
 * Restarts the alert's animation, then posts itself again on the logo view after the alert's
 * delayMillis, repeating until the alert's locating flag is false.
 */
package com.miritec.android.ui.addmember.other;

/** Plays the logo's animation again every delayMillis while the member is being located. */
class AnimationRunnable implements Runnable {
    private final LocateUserAlert alert;

    AnimationRunnable(LocateUserAlert alert) {
        this.alert = alert;
    }

    @Override
    public void run() {
        // Once locating is false it returns without posting again, which ends the loop; restarting
        // it takes a new post.
        if (!alert.locating) {
            return;
        }
        // The animation is stopped before it is started, so each tick starts it again instead of
        // leaving it running as it was.
        alert.animation.stop();
        alert.animation.start();
        // Posted on the logo view, so each tick runs on the main thread.
        alert.logoView.postDelayed(this, alert.delayMillis);
    }
}
