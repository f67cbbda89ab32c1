/*
 * Carries a crash feedback screen's trip id and crash flag through an Intent and wires the
 * screen's reactive input. Typed text feeds submitEnabled, and a submitted feedback string goes to
 * DriverBehaviorService before the screen closes. createIntent writes the extras that fromIntent
 * reads back, so both must use the same keys.
 */
package com.miritec.android.driver_behavior.crash_feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miritec.android.driver_behavior.DriverBehaviorService;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * What the crash feedback screen is about (a trip, and whether its crash happened) and what it
 * does: submitting is possible once some text is entered, and sends the feedback for the trip.
 */
public class CrashFeedbackArgs {
    private static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
    private static final String EXTRA_IS_CRASH = "EXTRA_IS_CRASH";

    private final String tripId;
    private final boolean isCrash;
    /**
     * It starts false, and a BehaviorSubject replays its latest value, so a new subscriber sees
     * submit disabled until text arrives.
     */
    private final BehaviorSubject<Boolean> submitEnabled = BehaviorSubject.createDefault(false);

    private CrashFeedbackArgs(String tripId, boolean isCrash) {
        this.tripId = tripId;
        this.isCrash = isCrash;
    }

    /** Opens CrashFeedbackActivity (named by class name) for the trip. */
    public static Intent createIntent(Context context, String tripId, boolean isCrash) {
        // The target is a class name string in the context's package, so renaming
        // CrashFeedbackActivity breaks this without a compile error.
        return new Intent().setClassName(context, CrashFeedbackArgs.class.getPackage().getName() + ".CrashFeedbackActivity")
                .putExtra(EXTRA_TRIP_ID, tripId).putExtra(EXTRA_IS_CRASH, isCrash);
    }

    public static CrashFeedbackArgs fromIntent(Intent intent) {
        // Missing extras give a null trip id and isCrash false.
        return new CrashFeedbackArgs(intent.getStringExtra(EXTRA_TRIP_ID), intent.getBooleanExtra(EXTRA_IS_CRASH, false));
    }

    public Consumer<CharSequence> feedbackTextConsumer() {
        return new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence text) {
                // Whitespace alone does not count: "  " gives false, while " ok " gives true.
                submitEnabled.onNext(text.toString().trim().length() > 0);
            }
        };
    }

    public Consumer<String> submitFeedbackConsumer(final Activity activity) {
        return new Consumer<String>() {
            @Override
            public void accept(String feedback) {
                DriverBehaviorService.sendCrashCanceled(activity, tripId, isCrash, feedback);
                activity.finish();
            }
        };
    }

    public Observable<Boolean> submitEnabledObservable() {
        return submitEnabled;
    }
}
