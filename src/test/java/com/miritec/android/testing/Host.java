/*
 * Plays the part of the system for services in Robolectric tests: it creates services, runs the
 * start requests the app queued and wires bound services to their real binder. One
 * ServiceController per service class is cached, so a service that is both bound and started is
 * one instance with one lifecycle. runStartedServices drains the queue of started intents, idling
 * the main looper between starts so that follow-up work and new starts are picked up. settle
 * repeats that drain over a time window while answers arrive from other threads.
 */
package com.miritec.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does what Android does for the app beyond the activity in front: runs the services the app
 * starts (an IntentService's work on the calling thread) and gives bindService the service's own
 * binder. Robolectric alone only records such calls.
 */
public final class Host {
    private final Application app;
    /**
     * Filled on first use and kept for the Host's lifetime; IntentServices never go in here, since
     * each of their starts gets a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Host(Application app) {
        this.app = app;
    }

    /** Lets bindService reach the service, created now as Android would create it. */
    public void bindable(Class<? extends Service> type) {
        Service service = controller(type).get();
        // The snapshot is taken just before onBind, so only threads started while binding are
        // waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        // A service that fetches on a thread of its own when bound ends that first, so that its
        // answer cannot land after the test's own steps.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped; each new thread may take up to five seconds, so several
            // slow threads add up.
            if (!before.contains(thread) && !thread.isDaemon()) {
                try {
                    thread.join(5_000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Runs the started services and the main looper until no service is waiting (at most 100 starts). */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        // Idling first delivers startService calls that are still posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The cap of 100 stops a service that keeps restarting itself from looping forever; any
        // starts left over stay queued.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent() == null) {
                // Implicit intents name no class to build and are dropped, though they still count
                // toward the cap.
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each start gets a fresh IntentService that is created, handles the one intent
                // and is destroyed, as Android does when its queue empties.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // startId follows the loop counter from 1, e.g. the third start in this pass gets
                // 3; flags are always 0.
                controller(type).withIntent(intent).startCommand(0, i + 1);
            }
            // Idling after each start lets results the service posted run, and may queue more
            // starts for the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs started services while network answers come in, for about the given time. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs at least once, so even settle(0) drains the services twice.
        do {
            runStartedServices();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A last pass after the deadline catches starts queued during the final sleep.
        runStartedServices();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }
}
