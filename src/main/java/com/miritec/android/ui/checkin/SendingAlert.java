/*
 * Shows a sending screen while a panic alert (status type 2) or a check-in (any other type) goes
 * out for a circle. onCreate styles the screen for the type. onStart registers a chat-update
 * receiver, sends the request unless isRequestSent is already set, prepares the logo animation and
 * a timeout runnable, and runs a new SendingTask. onStop unregisters the receiver, so each
 * start/stop pair registers and releases exactly one. A recreated screen starts with isRequestSent
 * true, so it never sends again.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.emergency_contacts.PanicService;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.checkin.CheckInService;
import com.miritec.android.res.Anim;
import com.miritec.android.res.Colors;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.shared.utils.Analytics;

public class SendingAlert extends BaseActivity {

    ImageView animatedLogo;
    AnimationDrawable logoAnimation;
    private ChatUpdateReceiver chatReceiver;
    /**
     * Created anew from SendingTimeoutRunnable on every onStart.
     */
    Runnable timeoutTask;
    boolean isRequestDone = false;
    Intent pendingIntent = null;
    boolean isRequestSent = false;
    SendingTask sendingTask;
    final int delayMs = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // if airplane mode, show an error and bail
        boolean isAirplane = Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        // In airplane mode, FailedSentAlert is started instead, but the layout below is still set
        // up because finish() does not end onCreate.
        if (isAirplane) {
            this.startActivity(this.createIntent(FailedSentAlert.class));
            this.finish();
        }

        super.onCreate(savedInstanceState, Layout.sending_alert);
        // A recreated screen has already sent its request.
        isRequestSent = savedInstanceState != null;

        int type = this.getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);
        TextView titleView = (TextView) this.findViewById(Ids.sending_title);
        if (2 == type) {
            View view = this.findViewById(Ids.main_layout);
            view.setBackgroundResource(Colors.translucent_red);
            titleView.setText(Strings.sending_panic_title);
        } else {
            View view = this.findViewById(Ids.main_layout);
            view.setBackgroundResource(Colors.translucent_black);
            // Only the check-in path turns off window animations and slides down, while the panic
            // path keeps the default transitions.
            this.getWindow().setWindowAnimations(0);
            this.overridePendingTransition(Anim.slide_down, Anim.slide_down);
            titleView.setText(Strings.sending_checkin_title);
        }

        View.OnClickListener cancelListener = new SendingCancelListener(this);

        View cancelBtn = this.findViewById(Ids.cancel_btn);
        cancelBtn.setOnClickListener(cancelListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        chatReceiver = new ChatUpdateReceiver(this);
        // For a package app.pkg, this listens for app.pkg.CHAT_UPDATE.
        IntentFilter chatIntent = new IntentFilter(getPackageName() + ".CHAT_UPDATE");
        // These actions are the package name followed directly by the action text with no dot, for
        // example app.pkgcom.miritec.service.MESSAGE_FAILED, and senders must build exactly the
        // same string.
        chatIntent.addAction(getPackageName() + "com.miritec.service.MESSAGE_FAILED");
        chatIntent.addAction(getPackageName() + "com.miritec.service.MESSAGE_SENT");
        this.registerReceiver(chatReceiver, chatIntent);

        // The type is read again here and must match the one onCreate used to style the screen.
        int type = this.getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);
        // The service is started only once, so the request does not go out again when the
        // screen comes back to the foreground.
        if (!isRequestSent) {
            // The flag is set before sending, so an onStart after onStop sees it and skips the
            // request.
            isRequestSent = true;
            if (2 == type) {
                this.startService(PanicService.createPanicIntent(this, circleId()));
                Analytics.trackEvent("panic-update-location");
            } else {
                // The check-in carries the last known location from LocationDispatch, wrapped as a
                // MapLocation.
                CheckInService.startCheckIn(this, circleId(), null, new MapLocation(LocationDispatch.getLastLocation(this)));
                Analytics.trackEvent("checkin-update-location");
            }
        }

        animatedLogo = (ImageView) this.findViewById(Ids.animatedLogo);
        animatedLogo.setBackgroundResource(Drawables.logo_on_trans);
        // The cast requires logo_on_trans to be an animation drawable, or it throws
        // ClassCastException.
        logoAnimation = (AnimationDrawable) animatedLogo.getBackground();

        timeoutTask = new SendingTimeoutRunnable(SendingAlert.this);

        // A new task is started on every onStart and is not stored in the sendingTask field.
        new SendingTask(this).execute();
    }

    /** The circle the caller named, else the active one. */
    private String circleId() {
        String circleId = getIntent().getStringExtra(".CustomIntent.EXTRA_CIRCLE_ID");
        // Without the circle extra, the circle currently active in CircleManager is used.
        return circleId != null ? circleId : CircleManager.getInstance(this).getActiveCircleId();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here balances the registration in onStart, and the reference is cleared so
        // the next onStart builds a fresh receiver.
        this.unregisterReceiver(this.chatReceiver);
        chatReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(Ids.main_layout));
        // Asks the runtime for a collection after the main layout's drawables have been passed to
        // unbindDrawables.
        System.gc();
    }
}
