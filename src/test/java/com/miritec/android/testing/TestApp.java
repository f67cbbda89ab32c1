/*
 * Resets process-wide app state between Robolectric tests and gives tests small helpers for
 * waiting and for screens. reset() first waits for app code still running on other threads, then
 * clears the listed singletons, the API clients, the analytics user and the fused-location switch.
 * Both reset() and Backend.stop() wait through awaitLeftoverThreads, which scans every thread's
 * stack for app or OkHttp frames. waitFor pumps the main looper between checks of a condition, and
 * the launch, text, type and started helpers build on Robolectric's activity controller and
 * shadows.
 */
package com.miritec.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevo.sdk.c.DatabaseHelper;
import com.gallevo.sdk.c.SettingsStore;
import com.gallevo.sdk.g.ServiceRestarter;
import com.gallevo.sdk.services.MaintenanceJobs;
import com.miritec.android.c.NotificationDatabase;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.emergency_contacts.EmergencyContactsStore;
import com.miritec.android.invite.circle_codes.CircleCodeManager;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.location.ActivityRecognitionController;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.shared.SharedDataCleaner;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.ComponentReset;
import com.miritec.utils360.NudgeStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test setup: the app's singletons keep the Application they were made with, and each test has a
 * new one; reset() forgets them (and the API clients) so that each test starts as a fresh process.
 * waitFor() waits for work done on other threads (network callbacks, background loopers); the
 * screen helpers launch an activity from its intent, read and type its texts and take what it starts.
 */
public final class TestApp {
    /**
     * reset() clears each listed class's static field whose type is the class itself; a singleton
     * class left off this list keeps the previous test's Application.
     */
    private static final Class<?>[] SINGLETONS = {CircleManager.class, SessionManager.class, ApiProvider.class,
            EmergencyContactsStore.class, MessageStore.class, CircleCodeManager.class, SharedDataCleaner.class,
            ComponentReset.class, DatabaseHelper.class, SettingsStore.class, MaintenanceJobs.class, ServiceRestarter.class,
            NotificationCenterHelper.class, NotificationDatabase.class, AppStateManager.class, ActivityRecognitionController.class,
            NudgeStore.class};

    private TestApp() {
    }

    public static void reset() throws Exception {
        // Waiting first keeps a straggling thread from rebuilding a singleton right after it was
        // cleared.
        awaitLeftoverThreads();
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed as their own class are cleared, e.g. a static
                // CircleManager field inside CircleManager; other static fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // With the clients dropped, the next call builds them again from the current settings.
        Life360Platform.setInterfaces(null, null);
        Analytics.setUserId(null);
        // A failed fused-location request turns fused location off for the rest of the process.
        Field fused = LocationDispatch.class.getDeclaredField("fusedEnabled");
        fused.setAccessible(true);
        // Written back through reflection on every reset, since a failure in one test would
        // otherwise carry over to all later tests in the process.
        fused.setBoolean(null, true);
    }

    /**
     * Waits, at most five seconds, for app code left running on another thread (a service's fetch,
     * a screen's request, a call still waiting for its answer): at a test's end, so that it finishes
     * against that test's app, and again at the next start, so that it makes no singletons with the
     * new app.
     */
    static void awaitLeftoverThreads() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        // Returns without error once five seconds are up, so callers go on even if app code is
        // still running.
        while (appCodeRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static boolean appCodeRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The calling thread is skipped, since it is itself running app or test code.
            if (thread.getKey() != Thread.currentThread()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // A thread counts as busy if any frame in its stack lies in the app's packages
                    // or is an OkHttp async call, e.g. a queued request still waiting for its
                    // answer.
                    if (frame.getClassName().startsWith("com.miritec.") || frame.getClassName().startsWith("com.gallevo.")
                            || frame.getClassName().equals("okhttp3.RealCall$AsyncCall")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Idling once before the first check lets work that was already posted count toward the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails
            // after about ten seconds with the message timed out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the activity from its intent with the given extras, as far as resumed. */
    public static <T extends Activity> T launch(Class<T> type, Intent extras) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // extras are copied onto an explicit intent for the class.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras)).setup().get();
    }

    public static String text(Activity activity, int id) {
        // The cast is unchecked, so the id must belong to a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * setText replaces the field's whole content in one step, without key events.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next activity that the given one starts, waited for. */
    public static Intent started(Activity activity) throws Exception {
        // Peeks while waiting so that nothing is taken early, then removes the intent from the
        // queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
