/*
 * Runs one Robolectric test method as a command-line tool. main hands Launch.launch to JUnitCore,
 * prints any failure traces and exits with 0 or 1. launch starts the Backend and optionally signs
 * a user up with one circle. It then starts the launcher or named activity, applies the type and
 * then the click system properties, follows newly started activities after each click, and prints
 * the shown activity and its view tree. start, follow, find and dump share the host field, which
 * launch sets before the first start.
 */
package com.belroria.android.c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miritec.android.core.services.UpdateService;
import com.miritec.android.testing.Backend;
import com.miritec.android.testing.Host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app for a user, without a device: the API stand-in on a loopback port, then the
 * manifest's MAIN/LAUNCHER activity (or -Dactivity=) under Robolectric; each activity the shown one
 * starts is followed, and the screen is printed as its view tree with texts. Options:
 * -Duser=Name signs a user up on the stand-in first (kept by the app's settings store) with a
 * circle "Family",
 * -Dtype=id:text,... types into views, -Dclick=id,... clicks views (then follows again).
 */
public class RunApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code mirrors the JUnit result: 0 only when launch passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        /**
         * Set in launch and used by start to settle background work; it is null until launch
         * assigns it.
         */
        private Host host;

        @Test
        public void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            Backend backend = new Backend(app);
            // UpdateService is registered with the Host before any activity is started.
            host = new Host(RuntimeEnvironment.getApplication());
            host.bindable(UpdateService.class);
            try {
                // The empty default means no sign-up; the sign-up email is built from the
                // lower-cased name.
                String user = System.getProperty("user", "");
                if (!user.isEmpty()) {
                    backend.signUp(user, user.toLowerCase() + "@example.com", "secret1");
                    backend.createCircle("Family");
                    System.out.println("signed in:   " + user + ", in the circle Family");
                }
                String name = System.getProperty("activity", "");
                Intent intent;
                // Without -Dactivity, the package manager's launch intent is used, and its
                // component names the class that start loads.
                if (name.isEmpty()) {
                    intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                } else {
                    // setClassName with the context uses the app's own package, so the name must
                    // be a fully qualified activity class in it.
                    intent = new Intent().setClassName(app, name);
                }
                // follow also runs for the first activity, so one that starts another at once is
                // replaced by that one.
                Activity activity = follow(start(intent));
                // Each entry is id:text, and a limit of 2 keeps later colons in the text:
                // "note:a:b" types "a:b" into note. Entries without a colon, including the empty
                // default, are skipped.
                for (String entry : System.getProperty("type", "").split(",")) {
                    if (entry.contains(":")) {
                        String[] parts = entry.split(":", 2);
                        ((EditText) find(activity, parts[0])).setText(parts[1]);
                    }
                }
                // Clicks run in order on the current activity. After each one, host.settle(1000)
                // runs and any newly started activity replaces the current one.
                for (String id : System.getProperty("click", "").split(",")) {
                    if (!id.isEmpty()) {
                        View view = find(activity, id);
                        // Prints false when the id resolves to no view or performClick found no
                        // click listener to call.
                        System.out.println("click " + id + ": " + (view != null && view.performClick()));
                        host.settle(1000);
                        activity = follow(activity);
                    }
                }
                System.out.println("screen:      " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
                // Starts from the decor view, so the window's own frame views print above the
                // layout's views.
                dump(activity.getWindow().getDecorView(), "");
            } finally {
                backend.stop();
            }
        }

        @SuppressWarnings("unchecked")
        private Activity start(Intent intent) throws Exception {
            // The intent must name a component; follow never passes one without.
            System.out.println("launching:   " + intent.getComponent().getClassName());
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            host.settle(1500);
            // Reports window focus by hand, and the idle that follows runs whatever that callback
            // posted to the main looper.
            controller.get().onWindowFocusChanged(true);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        }

        /** Follows the activities that the shown one starts, up to five. */
        private Activity follow(Activity activity) throws Exception {
            // At most five hops, so activities that keep starting each other still end; each hop
            // consumes one started intent from the shadow.
            for (int i = 0; i < 5; i++) {
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                // An intent without a component ends the chain, since start can load only a named
                // class.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = start(next);
            }
            return activity;
        }

        /**
         * getIdentifier returns 0 for an unknown id name; the click loop handles the resulting
         * lookup through its null check.
         */
        private static View find(Activity activity, String id) {
            int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
            return activity.findViewById(resId);
        }

        /**
         * Prints one line per view, two spaces deeper per level: the class name, "#" and the id
         * entry name, quoted text when non-empty, and "(invisible)".
         */
        private static void dump(View view, String indent) {
            // GONE views are skipped together with their whole subtree; INVISIBLE ones are still
            // printed, with the mark.
            if (view.getVisibility() == View.GONE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException e) {
                    // An id with no resource entry, such as one generated at runtime, is printed
                    // in hex instead.
                    line.append(" #").append(Integer.toHexString(view.getId()));
                }
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view.getVisibility() != View.VISIBLE) {
                line.append(" (invisible)");
            }
            System.out.println(line);
            // Recurses into children in index order, which matches their drawing order.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    dump(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
