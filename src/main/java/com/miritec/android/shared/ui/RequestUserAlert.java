/*
 * Popup that counts down to sending a check-in request for one family member of a circle. onStart
 * starts the logo animation, wires the close button and schedules checkInTimer for 5000 ms later,
 * and onStop cancels that timer, so leaving the screen before it fires sends nothing. When the
 * timer fires it sets checkInRequested, swaps the logo, reads the circle and member from the
 * launch intent and runs SendCheckInTask. The task's result either animates the header to its new
 * text or shows the error and closes the popup. checkInRequested keeps a later onStart from
 * restarting the countdown.
 */
package com.miritec.android.shared.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.places.checkin.CheckInService2;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;

/**
 * Displays a popup with a logo animation and, after a short delay, requests a check-in of the
 * selected family member.
 */
public class RequestUserAlert extends Activity {
    /**
     * circle and member are set only by checkInTimer, just before SendCheckInTask starts, which
     * reads them on its background thread.
     */
    private Circle circle;
    private FamilyMember member;
    /**
     * Becomes true once the request has been triggered and is never reset, so a later return to
     * the screen only logs the analytics event.
     */
    private boolean checkInRequested;
    private Runnable checkInTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_user_alert);
    }

    public static Intent createIntent(Context from, Circle circle, FamilyMember member) {
        Intent intent = new Intent(from, RequestUserAlert.class);
        // The casts select the Parcelable overload of putExtra; the keys must match those read
        // back in checkInTimer.
        intent.putExtra("com.miritec.ui.CIRCLE", (Parcelable)circle);
        intent.putExtra("com.miritec.ui.FAMILY_MEMBER", (Parcelable)member);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        if (checkInRequested) {
            Analytics.logEvent("avatar-bar-request");
            return;
        }

        // Launch the logo animation.
        // The animation is defined as a list of images in the drawable R.drawable.logo_on_trans,
        // set as the view's background
        ImageView animatedLogo = (ImageView) findViewById(R.id.animatedLogo);
        animatedLogo.setBackgroundResource(R.drawable.logo_on_trans);
        final AnimationDrawable logoAnimation = (AnimationDrawable) animatedLogo.getBackground();

        // Posted to the view's queue rather than started directly, so the animation starts after
        // the current onStart returns.
        animatedLogo.post(new Runnable() {
            @Override
            public void run() {
                logoAnimation.start();
            }
        });

        Button closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancellation is logged only while the background is still an AnimationDrawable;
                // checkInTimer replaces it with another drawable once the request is under way.
                if (((ImageView) findViewById(R.id.animatedLogo)).getBackground() instanceof AnimationDrawable) {
                    Analytics.logEvent("request-checkin-canceled");
                }
                finish();
            }
        });

        // After 5 seconds, stop the animation and send the check-in request.
        checkInTimer = new Runnable() {
            @Override
            public void run() {
                // Covers the gap between finish() from the close button and onStop removing this
                // callback.
                if (!isFinishing()) {
                    checkInRequested = true;
                    ImageView logo = (ImageView) findViewById(R.id.animatedLogo);
                    AnimationDrawable drawable = (AnimationDrawable) logo.getBackground();
                    if (drawable != null) {
                        drawable.stop();
                    }
                    logo.setBackgroundResource(R.drawable.life360_logo_color_00045);

                    // Send this now
                    Intent requestIntent = getIntent();
                    circle = (Circle)requestIntent.getParcelableExtra("com.miritec.ui.CIRCLE");
                    member = (FamilyMember)requestIntent.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER");
                    Analytics.logEvent("request-checkin-sent");

                    Button closeButton = (Button) findViewById(R.id.btn_close);
                    closeButton.setText(getResources().getString(R.string.alert_close_button));
                    // Runs after circle and member are set above, since the task dereferences
                    // both.
                    new SendCheckInTask().execute();
                }
            }
        };
        // Posted on the logo view so that onStop can cancel it with removeCallbacks on the same
        // view.
        animatedLogo.postDelayed(checkInTimer, 5000);

        Analytics.logEvent("avatar-bar-request");
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
        final ImageView logo = (ImageView) findViewById(R.id.animatedLogo);
        // Cancels a pending timer. If the timer has already run this has no effect, and the
        // request already sent stands.
        logo.removeCallbacks(checkInTimer);
        final Drawable drawable = logo.getBackground();
        if (drawable instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) drawable;
            animation.stop();
        }
    }

    private class SendCheckInTask extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... params) {
           return sendCheckIn(params);
        }

        @Override
        protected void onPostExecute(Exception e) {
            onCheckInResult(e);
        }

        /**
         * Runs on the background thread: an ApiException is returned to onPostExecute instead of
         * thrown, and null means success.
         */
        protected Exception sendCheckIn(Void... params) {
            try {
                // direct request
                CheckInService2.checkIn(RequestUserAlert.this, circle.getId(), member.getId());
            } catch (ApiException ae) {
                return ae;
            }
            return null;
        }

        protected void onCheckInResult(Exception e) {
            // On success the header fades out to the left, its text changes in the end handler,
            // and it then fades back in from the right, so the new text never appears
            // mid-animation. On failure the error message is shown and the popup closes.
            if (e == null) {
                TextView header = (TextView) findViewById(R.id.txt_header);
                Animation aniFade = AnimationUtils.loadAnimation(RequestUserAlert.this, R.anim.fade_left_out);
                aniFade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        TextView header = (TextView) findViewById(R.id.txt_header);
                        header.setText(getResources().getString(R.string.check_in_requested));
                        Animation aniFade = AnimationUtils.loadAnimation(RequestUserAlert.this, R.anim.fade_right_in);
                        header.startAnimation(aniFade);
                        header.postInvalidate();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                header.startAnimation(aniFade);
                header.postInvalidate();
            } else {
                // fail
                Toast.makeText(RequestUserAlert.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }
}
