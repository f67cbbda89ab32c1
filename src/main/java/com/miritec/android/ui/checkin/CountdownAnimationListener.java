/*
 * Shares the countdown counter, text view and vibrator with CountingAlert: each start and repeat
 * of the fade decrements and shows the counter with a 100 ms buzz, and the end replaces the alert
 * with SendingAlert.
 */
package com.miritec.android.ui.checkin;

import android.view.animation.Animation;

/**
 * Each fade is one second of the countdown: the number goes down by one with a short buzz; when
 * the last fade ends, the check-in or panic is sent.
 */
class CountdownAnimationListener implements Animation.AnimationListener {
    private final CountingAlert alert;

    CountdownAnimationListener(CountingAlert alert) {
        this.alert = alert;
    }

    private void tick() {
        alert.countdown--;
        alert.countdownText.setText(String.valueOf(alert.countdown));
        // Without a vibrator the count still advances, only silently.
        if (alert.vibrator != null) {
            alert.vibrator.vibrate(100L);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        tick();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        tick();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        alert.startActivity(alert.createIntent(SendingAlert.class));
        alert.finish();
    }
}
